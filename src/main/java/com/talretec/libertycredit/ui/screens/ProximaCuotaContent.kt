/*
 * Shows one row summarizing the loan's next installment, with its number, due date and amount
 * taken from app. The proxVencida flag switches the label wording and turns the label and amount
 * red when the installment is overdue; it also makes the label bold.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talretec.libertycredit.PrestamoApp
import com.talretec.libertycredit.fechaLinda
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue

/**
 * Reads proxNro, proxVenc and proxMonto from app when it composes, and formats them through
 * fechaLinda and pesos.
 */
@Composable
fun ProximaCuotaContent(app: PrestamoApp, proxVencida: Boolean) {
    // The left column has weight 1f, so it fills the spare width and pushes the amount to the end
    // of the row.
    Row(modifier = Modifier.padding(10.dp)
        , horizontalArrangement = Arrangement.Start
        , verticalAlignment = Alignment.CenterVertically
    ) {
        // Izquierda: texto + fecha
        Column(modifier = Modifier.weight(1f)
            , verticalArrangement = Arrangement.Top
            , horizontalAlignment = Alignment.Start) {
                // Example: with proxVencida true and proxNro 3, this reads "Cuota vencida (N° 3)"
                // in bold RojoVencida; otherwise it reads "Próxima cuota (N° 3)" in TextoTenue.
                Text(
                    text = if (proxVencida)
                        "Cuota vencida (N° ${app.proxNro})"
                    else
                        "Próxima cuota (N° ${app.proxNro})",
                    color = if (proxVencida)
                        RojoVencida
                    else
                        TextoTenue,
                    fontSize = 11.sp,
                    fontWeight = if (proxVencida)
                        FontWeight.Bold
                    else
                        FontWeight.Normal
                )
                // The due date stays TextoClaro whether or not the installment is overdue.
                Text(
                    text = "Vence ${fechaLinda(app.proxVenc)}",
                    color = TextoClaro,
                    fontSize = 13.sp
                )

            }


        // Derecha: monto grande
        Text(
            text = pesos(app.proxMonto),
            color = if (proxVencida)
                RojoVencida
            else
                Dorado,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        }
}
