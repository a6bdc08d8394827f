package com.talretec.libertycredit.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.DialogoActualizacion
import com.talretec.libertycredit.InfoActualizacion
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.Notificaciones
import com.talretec.libertycredit.R
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.chequearActualizacion
import com.talretec.libertycredit.ui.components.BannerCarrusel
import com.talretec.libertycredit.ui.components.Libi
import com.talretec.libertycredit.ui.components.LibiEstado
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.Oliva
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * Home screen: greeting, notification badge, logout, banner carousel and action cards. Each card
 * navigates to a route in the NavController.
 */
@Composable
fun HomeScreen(nav: NavController) {
    val context = LocalContext.current
    val nombre = SesionLocal.nombre(context)
    // Greets by the first space-separated word of the name, so "Ana María" gives "¡Hola, Ana!". A
    // blank name falls back to the plain greeting.
    val saludo = if (nombre.isNotBlank()) "¡Hola, ${nombre.split(" ").first()}!" else "¡Hola!"

    // Pedir permiso para mostrar notificaciones (Android 13+) y registrar el
    // token del cliente para poder enviarle avisos.
    val permisoNotif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    var noLeidas by remember { mutableStateOf(0) }
    var infoAct by remember { mutableStateOf<InfoActualizacion?>(null) }
    // Runs once when the screen enters composition, not on each recomposition. The steps run in
    // order, and each try block fails on its own so the next step still runs.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permisoNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // launch() returns without waiting for the user's answer and the permission callback is
        // empty, so the token is registered whether or not permission is granted.
        Notificaciones.registrarToken(context)
        // Chequea si hay una versión nueva del APK; si falla, se sigue sin aviso.
        try {
            val act = chequearActualizacion(context)
            // The dialog state is set only when a newer version exists. If the check fails,
            // infoAct stays null and no dialog appears.
            if (act.hayNueva) infoAct = act
        } catch (e: Exception) {
        }
        // Contador de notificaciones sin leer. Si la llamada falla, se registra
        // en Monitor y simplemente no se muestra el contador.
        try {
            // A missing DNI is sent as an empty string, not null.
            val dni = SesionLocal.dni(context) ?: ""
            // The cast is unchecked because of generic erasure. If data is not a Map, as? gives
            // null and the empty map makes the count 0.
            @Suppress("UNCHECKED_CAST")
            val datos = FirebaseFunctions.getInstance()
                .getHttpsCallable("getMisNotificaciones")
                .call(hashMapOf("dni" to dni))
                .await().data as? Map<String, Any?> ?: emptyMap()
            // Any numeric type is accepted and truncated to Int, so 3.0 becomes 3. A missing or
            // non-numeric value gives 0.
            noLeidas = (datos["noLeidas"] as? Number)?.toInt() ?: 0
        } catch (e: Exception) {
            // On failure noLeidas keeps its previous value, which is 0 on first entry, so no badge
            // is shown.
            Monitor.registrarFalloFuncion("getMisNotificaciones · HomeScreen", e)
        }
    }

    // Versión nueva del APK disponible → mostrar el diálogo de actualización.
    infoAct?.let { info ->
        DialogoActualizacion(info) { infoAct = null }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))
            .verticalScroll(rememberScrollState())
    ) {
        // --- Barra superior: logo y nombre a la izquierda, campanita + "cerrar sesión" a la derecha ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo_liberty),
                contentDescription = "Liberty Credit",
                modifier = Modifier.height(44.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Liberty Credit",
                color = Dorado,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes the leftover width and pushes the bell and logout buttons
            // to the right edge.
            Spacer(Modifier.weight(1f))
            // The Box lets the badge overlay the bell's top-end corner.
            Box {
                IconButton(onClick = { nav.navigate("notificaciones") }) {
                    Icon(Icons.Filled.Notifications, contentDescription = "Notificaciones", tint = Crema)
                }
                // The badge appears only for a positive count.
                if (noLeidas > 0) {
                    Surface(
                        modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 2.dp),
                        shape = CircleShape,
                        color = Dorado
                    ) {
                        // The badge is capped at "9+" so it stays narrow. For example, 12 unread
                        // shows "9+" and 4 shows "4".
                        Text(
                            if (noLeidas > 9) "9+" else noLeidas.toString(),
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                            color = OlivaOscuro,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The session is cleared before navigating. popUpTo(0) with inclusive removes the
            // whole back stack, so Back cannot return to this screen after logout.
            IconButton(
                onClick = {
                    SesionLocal.cerrar(context)
                    nav.navigate("bienvenida") { popUpTo(0) { inclusive = true } }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Cerrar sesión", tint = Crema)
            }
        }

        // --- Saludo de Libi ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Libi(Modifier, 64.dp, LibiEstado.TRANQUILO)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(saludo, color = Crema, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Soy Libi, estoy para ayudarte con tus créditos", color = TextoTenue, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(24.dp))

        // --- Carrusel de novedades / promociones ---
        BannerCarrusel { banner ->
            // Si es de tipo link y tiene un link externo, lo abre en el navegador.
            // Si no, navega a la pantalla interna según la acción.
            if (banner.tipoDestino == "link" && banner.linkExterno.isNotBlank()) {
                // startActivity throws if no app can handle the URI. The exception is swallowed,
                // so the tap does nothing.
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.linkExterno))) } catch (_: Exception) {}
            } else {
                // An unknown accion is ignored. A "link" banner with a blank linkExterno also ends
                // up here.
                when (banner.accion) {
                    "mis_creditos"  -> nav.navigate("misCreditos/ver")
                    "verificacion"  -> nav.navigate("verificacion")
                    "solicitar"     -> nav.navigate("solicitar")
                    "ayuda"         -> nav.navigate("ayuda")
                    "pagar"         -> nav.navigate("misCreditos/pagar")
                }
            }
        }

        // --- Tarjetas de acciones principales ---
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {

            // The only featured card, drawn with the lighter Oliva background.
            TarjetaAccion(
                icono = Icons.AutoMirrored.Filled.Chat,
                titulo = "Hablar con Libi",
                detalle = "Resolvé tus dudas al instante",
                destacada = true,
                onClick = { nav.navigate("ayuda") }
            )
            Spacer(Modifier.height(14.dp))
            TarjetaAccion(
                icono = Icons.Filled.CreditCard,
                titulo = "Mis créditos",
                detalle = "Mirá tus créditos y cuotas",
                destacada = false,
                onClick = { nav.navigate("misCreditos/ver") }
            )
            Spacer(Modifier.height(14.dp))
            TarjetaAccion(
                icono = Icons.Filled.RequestQuote,
                titulo = "Solicitar un crédito",
                detalle = "Pedí un préstamo con tu huella",
                destacada = false,
                onClick = { nav.navigate("solicitar") }
            )
            Spacer(Modifier.height(14.dp))
            TarjetaAccion(
                icono = Icons.Filled.VerifiedUser,
                titulo = "Mi documentación",
                detalle = "Cargá tus datos y documentos para poder pedir créditos",
                destacada = false,
                onClick = { nav.navigate("verificacion") }
            )
            Spacer(Modifier.height(14.dp))
            TarjetaAccion(
                icono = Icons.Filled.Payments,
                titulo = "Adelantar cuotas",
                detalle = "Adelantá, cancelá o refinanciá",
                destacada = false,
                onClick = { nav.navigate("misCreditos/pagar") }
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Full-width clickable card with an icon tile, a title and a detail line. The whole Surface is the
 * click target.
 */
@Composable
private fun TarjetaAccion(
    icono: ImageVector,
    titulo: String,
    detalle: String,
    destacada: Boolean,
    onClick: () -> Unit
) {
    // destacada only changes the background. Text and icon colours stay the same.
    val fondo = if (destacada) Oliva else SuperficieOscura
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = fondo
    ) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(12.dp), color = Dorado) {
                // The title beside the icon already names the action, so the icon has no content
                // description.
                Icon(icono, contentDescription = null, tint = OlivaOscuro, modifier = Modifier.padding(10.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(titulo, color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(detalle, color = TextoTenue, fontSize = 12.sp)
            }
        }
    }
}
