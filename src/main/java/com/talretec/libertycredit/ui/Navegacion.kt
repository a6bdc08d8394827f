/*
 * Builds the app's screen graph in Compose, where one NavController drives every screen and each
 * route string maps to a screen that receives the controller to navigate onward. The start screen
 * is chosen once from stored-account state, and the optional initial route is handed only to the
 * lock screen.
 */
package com.talretec.libertycredit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.screens.AyudaScreen
import com.talretec.libertycredit.ui.screens.BienvenidaScreen
import com.talretec.libertycredit.ui.screens.BloqueoScreen
import com.talretec.libertycredit.ui.screens.DetalleScreen
import com.talretec.libertycredit.ui.screens.HomeScreen
import com.talretec.libertycredit.ui.screens.LoginScreen
import com.talretec.libertycredit.ui.screens.MisCreditosScreen
import com.talretec.libertycredit.ui.screens.MisSolicitudesScreen
import com.talretec.libertycredit.ui.screens.NotificacionesScreen
import com.talretec.libertycredit.ui.screens.OfertaRefiScreen
import com.talretec.libertycredit.ui.screens.PagarScreen
import com.talretec.libertycredit.ui.screens.RegistroScreen
import com.talretec.libertycredit.ui.screens.SolicitarCreditoScreen
import com.talretec.libertycredit.ui.screens.ValidarIdentidadScreen
import com.talretec.libertycredit.ui.screens.VerificacionScreen

@Composable
fun Navegacion(rutaInicial: String? = null) {
    val contexto = LocalContext.current
    // With a stored account the app opens on the lock screen, otherwise on the welcome screen.
    val inicio = remember { if (SesionLocal.hayCuenta(contexto)) "bloqueo" else "bienvenida" }
    val nav = rememberNavController()
    // The start destination must be a route registered below; both possible values, "bloqueo" and
    // "bienvenida", are.
    NavHost(navController = nav, startDestination = inicio) {
        composable("bienvenida") { BienvenidaScreen(nav) }
        // Only the lock screen receives rutaInicial.
        composable("bloqueo") { BloqueoScreen(nav, rutaInicial) }
        composable("registro") { RegistroScreen(nav) }
        composable("login") { LoginScreen(nav) }
        composable("home") { HomeScreen(nav) }
        composable("ayuda") { AyudaScreen(nav) }
        // modo is a required path segment, so navigating to plain "misCreditos" matches no route.
        composable("misCreditos/{modo}") { MisCreditosScreen(nav) }
        composable("misSolicitudes") { MisSolicitudesScreen(nav) }
        // motivo is an optional nullable query argument, so "detalle/7" resolves with motivo null,
        // while "detalle/7?motivo=x" passes "x".
        composable(
            "detalle/{id}?motivo={motivo}",
            arguments = listOf(navArgument("motivo") { nullable = true })
        ) { DetalleScreen(nav) }
        composable("notificaciones") { NotificacionesScreen(nav) }
        composable("ofertaRefi") { OfertaRefiScreen(nav) }
        composable("validarIdentidad") { ValidarIdentidadScreen(nav) }
        composable("verificacion") { VerificacionScreen(nav) }
        composable("solicitar") { SolicitarCreditoScreen(nav) }
        composable("pagar/{pid}/{adv}") { back ->
            val pid = back.arguments?.getString("pid") ?: ""
            // adv is true only for the exact segment "1": "pagar/abc/1" gives true, while
            // "pagar/abc/0" or "pagar/abc/true" give false.
            val adv = back.arguments?.getString("adv") == "1"
            PagarScreen(nav, pid, adv)
        }
    }
}
