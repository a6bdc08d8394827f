/*
 * Renders a loan summary card for one PrestamoApp: a status badge tinted with its status colour
 * beside the loan number, then three two-column rows of amounts, request date and instalment
 * progress.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.libertycredit.PrestamoApp
import com.talretec.libertycredit.fechaLinda
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.theme.TextoTenue

@Composable
internal fun DetalleResumen(app: PrestamoApp) {
    Column(Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge background is the colour from colorEstado at 18% opacity, so the tint
            // follows the loan's state.
            Surface(shape = RoundedCornerShape(8.dp), color = colorEstado(app.estado).copy(alpha = 0.18f)) {
                estadoBadge(app)
            }
            // This weighted spacer takes all leftover width, pushing the loan number to the right
            // edge of the row.
            Spacer(Modifier.weight(1f))
            Text("N° ${app.id}", color = TextoTenue, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each DatoColumna gets weight 1f, so the two columns split the row width evenly.
            DatoColumna("Monto pedido", pesos(app.montoPedido), Modifier.weight(1f))
            // An empty or whitespace-only fechaPedido shows a dash instead of being passed to
            // fechaLinda.
            DatoColumna("Fecha", if (app.fechaPedido.isNotBlank()) fechaLinda(app.fechaPedido) else "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            DatoColumna("Monto total", pesos(app.montoTotal), Modifier.weight(1f))
            DatoColumna("Saldo restante", pesos(app.saldo), Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth()) {
            DatoColumna("Pagaste", pesos(app.montoPagado), Modifier.weight(1f))
            // Progress reads as paid over total, so 3 of 12 instalments shows "3 / 12".
            DatoColumna("Cuotas", "${app.cuotasPagadas} / ${app.totalCuotas}", Modifier.weight(1f))
        }
    }
}
