/*
 * Shows a full-screen lock that asks the phone to confirm the user's identity through
 * Biometria.pedirFirma before moving on to the app. The request starts automatically once when the
 * screen opens, and the same request can be retried with the button. The first callback navigates
 * on through entrar. The second callback also navigates on when its reason is "sin_metodo", and
 * otherwise leaves the user here. "Salir" closes the activities of the task instead of unlocking.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.Biometria
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue

// ─── Bloqueo (huella / clave del celular) ──────────────────────────────────────
// Tapa la app y solo deja pasar cuando el celular confirma la identidad.
// Si no hay ninguna clave registrada en el celular, se entra directo: nunca
// dejamos a nadie encerrado fuera de su app.

@Composable
fun BloqueoScreen(nav: NavController, rutaInicial: String?) {
    // The composable's context is captured once and passed to both Biometria calls, which are made
    // outside composition.
    val contexto = LocalContext.current
    val bloqueado = remember { mutableStateOf(true) }

    // A null or empty rutaInicial falls back to "home", so null gives "home" while "pagos" gives
    // "pagos". Popping up to "bloqueo" inclusively removes this screen from the back stack, so
    // Back from the destination does not return to the lock.
    val entrar = {
        val destino = if (rutaInicial.isNullOrEmpty()) "home" else rutaInicial
        nav.navigate(destino) { popUpTo("bloqueo") { inclusive = true } }
    }

    // Shared by the automatic start and the button, so each tap repeats the same prompt with the
    // same callbacks.
    val desbloquear = {
        bloqueado.value = true
        Biometria.pedirFirma(
            contexto,
            "Liberty Credit",
            "Desbloqueá para entrar a tu cuenta",
            { entrar() },
            { motivo ->
                if (motivo == "sin_metodo") entrar() // no hay clave en el celular: no bloquear
                else bloqueado.value = true          // cancelado / fallido: dejar reintentar
            },
        )
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition,
    // so the prompt is not re-requested by redraws.
    LaunchedEffect(Unit) { desbloquear() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Distintivo circular sobre el título.
            Surface(modifier = Modifier.size(96.dp), shape = RoundedCornerShape(50), color = Dorado.copy(alpha = 0.15f)) {}
            Spacer(Modifier.height(24.dp))
            Text("Liberty Credit", color = Crema, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Tu sesión está protegida. Desbloqueá con tu huella o la clave de tu teléfono para entrar.",
                color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(28.dp))
            // Passes the same lambda, which is how the user retries after a cancelled or failed
            // attempt.
            Button(
                onClick = desbloquear,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro),
            ) { Text("Desbloquear", fontWeight = FontWeight.Bold) }

            Spacer(Modifier.height(10.dp))
            // finishAffinity finishes this activity and those below it in the same task. The safe
            // call makes the tap do nothing when actividad returns null.
            TextButton(onClick = { Biometria.actividad(contexto)?.finishAffinity() }) {
                Text("Salir", color = TextoTenue)
            }
        }
    }
}
