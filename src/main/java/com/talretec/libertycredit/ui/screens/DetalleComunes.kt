package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.libertycredit.PrestamoApp
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue

// Colores compartidos por las pantallas de créditos.
val RojoVencida = Color(0xFFC0563F)
val VerdeEstado = Color(0xFF5FA13E)

/** Color del estado de un préstamo; uno desconocido queda en dorado. */
fun colorEstado(estado: String): Color = when (estado) {
    "activo" -> VerdeEstado
    "en_mora", "judicial" -> RojoVencida
    "cancelado" -> TextoTenue
    else -> Dorado
}

/** Etiqueta del estado ("en_mora" -> "En mora"), en su color. */
@Composable
fun estadoBadge(app: PrestamoApp) {
    Text(app.estado.replace('_', ' ').replaceFirstChar { it.uppercase() },
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = colorEstado(app.estado), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** Título chico sobre su valor. */
@Composable
fun DatoColumna(titulo: String, valor: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(titulo, color = TextoTenue, fontSize = 11.sp)
        Text(valor, color = TextoClaro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
