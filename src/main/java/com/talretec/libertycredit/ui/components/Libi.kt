/*
 * Draws the assistant's logo and a three-dot "typing" bubble, each driven by its own infinite
 * transition. In Libi, one phase value sweeps from 0 to 1 and back, and the graphics layer turns
 * it into a pulse or a sway depending on the state. In CharlaEscribiendo, a phase from 0 to 3
 * picks the lit dot.
 */
package com.talretec.libertycredit.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talretec.libertycredit.R
import com.talretec.libertycredit.ui.theme.OlivaOscuro

/**
 * Libi, la asistente: el logo al tamaño pedido. TRANQUILO queda quieta; PENSANDO late y
 * HABLANDO se balancea, salvo con animado en false.
 */
@Composable
fun Libi(
    modifier: Modifier = Modifier,
    tamano: Dp = 120.dp,
    estado: LibiEstado = LibiEstado.TRANQUILO,
    animado: Boolean = true
) {
    // This flag alone gates the movement. The transition below keeps running even when it is
    // false, and the layer then leaves scale and rotation at their defaults.
    val mueve = animado && estado != LibiEstado.TRANQUILO
    val t = rememberInfiniteTransition(label = "libi")
    // Goes from 0 to 1 in 900 ms and back in another 900 ms, so one full pulse or sway lasts 1.8
    // s.
    val fase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "fase")
    Image(
        painterResource(R.drawable.logo_liberty),
        contentDescription = "Libi",
        modifier = modifier.size(tamano).graphicsLayer {
            // Scale runs from 0.92 at phase 0 to 1.0 at phase 1 (0.96 at phase 0.5). scaleY copies
            // scaleX so the logo keeps its proportions.
            if (mueve && estado == LibiEstado.PENSANDO) { scaleX = 0.92f + 0.08f * fase; scaleY = scaleX }
            // Tilts from -6° to +6°, upright at phase 0.5.
            if (mueve && estado == LibiEstado.HABLANDO) rotationZ = -6f + 12f * fase
        }
    )
}

/** Burbuja de "escribiendo…": tres puntos que se encienden por turno. */
@Composable
fun CharlaEscribiendo(color: Color) {
    val t = rememberInfiniteTransition(label = "charla")
    // No repeat mode is given, so the phase restarts at 0 after reaching 3, and each dot stays lit
    // for about 400 ms.
    val fase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "puntos")
    Row(
        Modifier.background(OlivaOscuro, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (i in 0..2) {
            // toInt truncates, so phases 0–0.99 light dot 0, 1–1.99 light dot 1 and 2–2.99 light
            // dot 2. The other two dots stay at 40% opacity.
            Box(Modifier.size(8.dp).alpha(if (fase.toInt() == i) 1f else 0.4f).background(color, CircleShape))
        }
    }
}
