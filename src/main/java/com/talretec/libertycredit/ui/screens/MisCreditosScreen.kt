/*
 * Lists the client's loans, loaded once on entry, each as a clickable card with its summary and
 * its next installment if it has one. A "modo" route argument switches between browsing, which
 * opens the detail, and choosing a loan to pay, which filters the list and opens the payment
 * route. The body picks loader, error, empty text or list in that order from three state values
 * set by the load.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.PrestamoApp
import com.talretec.libertycredit.fechaVencida
import com.talretec.libertycredit.obtenerMisPrestamos
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue

/** Lista de créditos del cliente. modo "ver" abre el detalle; "pagar" abre el pago de ese crédito. */
@Composable
fun MisCreditosScreen(nav: NavController) {
    val context = LocalContext.current
    // Read once. Any value other than "pagar", including a missing argument, behaves as browsing.
    val modo = remember { nav.currentBackStackEntry?.arguments?.getString("modo") ?: "ver" }
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var prestamos by remember { mutableStateOf(emptyList<PrestamoApp>()) }

    LaunchedEffect(Unit) {
        try {
            // Para pagar sólo sirven los créditos con alguna cuota por pagar.
            prestamos = obtenerMisPrestamos(context).filter { modo != "pagar" || it.tieneProxima }
        } catch (e: Exception) {
            // On failure the list stays empty, but the error branch is checked first, so the error
            // text is shown instead of "no loans".
            Monitor.registrarFalloFuncion("getMisPrestamos · MisCreditosScreen", e)
            error = "No se pudieron cargar tus créditos."
        }
        // Cleared on both paths so the screen never stays on the loader.
        cargando = false
    }

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
            }
            Text(if (modo == "pagar") "¿Qué crédito pagás?" else "Mis créditos",
                color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Available in both modes, next to the title.
            TextButton(onClick = { nav.navigate("misSolicitudes") }) {
                Text("Mis solicitudes", color = Dorado, fontSize = 13.sp)
            }
        }

        when {
            // Order matters: an error hides the empty text, and the loader hides both while
            // loading runs.
            cargando -> Box(Modifier.fillMaxSize(), Alignment.Center) { LogoLoader(size = 110.dp) }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text(error, color = RojoVencida, fontSize = 14.sp)
            }
            prestamos.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("No tenés créditos todavía.", color = TextoTenue, fontSize = 15.sp)
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                prestamos.forEach { app ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Paying sends 1 as the last segment, while the detail screen's pay
                            // button sends 0 for the same route.
                            nav.navigate(if (modo == "pagar") "pagar/${app.id}/1" else "detalle/${app.id}")
                        },
                        shape = RoundedCornerShape(16.dp), color = SuperficieOscura
                    ) {
                        Column {
                            DetalleResumen(app)
                            // The due date decides how the next installment is styled.
                            if (app.tieneProxima) ProximaCuotaContent(app, fechaVencida(app.proxVenc))
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
