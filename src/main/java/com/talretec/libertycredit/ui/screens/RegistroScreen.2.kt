package com.talretec.libertycredit.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue

private val VerdeOk = Color(0xFF5FA13E)   // foto verificada
private val RojoMal = Color(0xFFC0563F)   // foto rechazada

/**
 * Una ranura de foto con tres formas de mostrarse:
 *   - sin foto:      instrucciones + botones Cámara/Galería
 *   - con motivo:    foto + "Libi: <motivo>" + botones para repetirla
 *   - aprobada:      insignia verde + "Verificada", sin botones
 */
@Composable
private fun RanuraFoto(
    titulo: String,
    instruccion: String,
    uri: Uri?,
    aprobada: Boolean?,          // true si fue aprobada
    motivo: String,              // motivo del rechazo (vacío si no hubo)
    onCamara: () -> Unit,
    onGaleria: () -> Unit
) {
    // A null or false approval both count as not verified. Rejection is driven only by a non-empty
    // reason, so a photo can be neither verified nor rejected.
    val verificada = aprobada == true
    val rechazada = motivo.isNotEmpty()
    // If a photo is both verified and has a reason, green wins here, but the reason box below
    // still shows.
    val colorBorde = when {
        verificada -> VerdeOk
        rechazada  -> RojoMal
        else       -> Color.Transparent
    }

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, color = Crema,
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            if (verificada) {
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Filled.CheckCircle, "Verificada", tint = VerdeOk,
                    modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("Verificada", color = VerdeOk, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
        Text(instruccion, color = TextoTenue, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))

        Surface(
            color = SuperficieOscura,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            border = if (colorBorde != Color.Transparent)
                BorderStroke(2.dp, colorBorde) else null
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                if (uri != null) {
                    // The crop fills the 160dp slot, and the clip repeats the 14dp radius so the
                    // image corners follow the Surface shape.
                    AsyncImage(
                        model = uri, contentDescription = titulo,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp))
                    )
                } else {
                    // This placeholder is decorative and has no description. The title already
                    // labels the slot.
                    Icon(Icons.Filled.CameraAlt, null, tint = TextoTenue,
                        modifier = Modifier.size(34.dp))
                }
                // The badge is declared after the image, so the Box draws it on top in the
                // top-right corner.
                if (verificada) {
                    // Marca verde grande sobre la foto aprobada
                    Box(Modifier.fillMaxSize().padding(8.dp),
                        contentAlignment = Alignment.TopEnd) {
                        Icon(Icons.Filled.CheckCircle, null, tint = VerdeOk,
                            modifier = Modifier.size(28.dp))
                    }
                }
            }
        }

        // ── Motivo del rechazo ──
        if (rechazada) {
            Spacer(Modifier.height(8.dp))
            Surface(
                color = RojoMal.copy(alpha = 0.16f),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.ErrorOutline, null, tint = RojoMal,
                        modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Libi: $motivo", color = Crema,
                        fontSize = 12.sp)
                }
            }
        }

        // ── Botones — se ocultan si ya está aprobada ──
        if (!verificada) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // Both buttons have weight 1, so they split the row width equally.
                OutlinedButton(onClick = onCamara, enabled = true, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)) {
                    Icon(Icons.Filled.PhotoCamera, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    // The camera label changes to "Repetir" once any photo exists. The gallery
                    // label stays fixed.
                    Text(if (uri == null) "Cámara" else "Repetir", fontSize = 13.sp)
                }
                OutlinedButton(onClick = onGaleria, enabled = true, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)) {
                    Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text("Galería", fontSize = 13.sp)
                }
            }
        }
    }
}
