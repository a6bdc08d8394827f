/*
 * Shows the client's notifications: on first composition it calls the getMisNotificaciones
 * callable with the DNI from SesionLocal, turns each returned map into a NotifApp, and then calls
 * marcarNotificacionesLeidas. Three remembered values (cargando, error, lista) pick what is drawn:
 * a loader, an error text, an empty state or a LazyColumn of rows. Each FilaNotif row expands on
 * tap and, for tipos that have an action, shows a "Ver" button. That button goes through abrir,
 * which asks rutaNotificacion for a route and navigates only when one comes back.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import java.net.URLEncoder
import kotlinx.coroutines.tasks.await

/**
 * Icon tints used only by FilaNotif: this red for rejection tipos, the green below for approval
 * tipos.
 */
private val RojoNotif = Color(0xFFC0563F)
private val VerdeNotif = Color(0xFF5FA13E)

/** Pantalla "Notificaciones". Lista las notificaciones del cliente desde
 *  la Cloud Function getMisNotificaciones (por DNI).
 *  Al abrirla, marca todas como leídas. */
@Composable
fun NotificacionesScreen(nav: NavController) {
    val context = LocalContext.current
    // Read once and kept across recompositions; if no DNI is stored this is an empty string, which
    // is still sent as is to both callables.
    val dni = remember { SesionLocal.dni(context).orEmpty() }
    // Starts true so the loader shows until cargar finishes, whether the call succeeds or fails.
    var cargando by remember { mutableStateOf(true) }
    var lista by remember { mutableStateOf(emptyList<NotifApp>()) }
    var error by remember { mutableStateOf("") }

    // Local suspend function, called only from the LaunchedEffect below; it writes the three state
    // values that drive the when further down.
    suspend fun cargar() {
        try {
            val res = FirebaseFunctions.getInstance().getHttpsCallable("getMisNotificaciones")
                .call(hashMapOf("dni" to dni)).await()
            // If data is not a map or has no list under "notificaciones", the result is an empty
            // list, so the screen shows the empty state rather than the error.
            val arr = (res.data as? Map<*, *>)?.get("notificaciones") as? List<*> ?: emptyList<Any?>()
            // mapNotNull drops entries that are not maps; missing or mistyped fields fall back to
            // "", false or 0L, and fecha takes any Number, so a Double 12.9 becomes 12.
            lista = arr.mapNotNull { item ->
                (item as? Map<*, *>)?.let { m ->
                    NotifApp(
                        id = m["id"] as? String ?: "",
                        tipo = m["tipo"] as? String ?: "",
                        titulo = m["titulo"] as? String ?: "",
                        cuerpo = m["cuerpo"] as? String ?: "",
                        prestamoId = m["prestamoId"] as? String ?: "",
                        motivo = m["motivo"] as? String ?: "",
                        leida = m["leida"] as? Boolean ?: false,
                        fecha = (m["fecha"] as? Number)?.toLong() ?: 0L
                    )
                }
            }
            // Clears any error so the when below can reach the list branches.
            error = ""
        } catch (_: Exception) {
            // Only the call or await can throw here, since every cast is a safe cast; lista keeps
            // its previous value, but the error branch wins over it.
            error = "No pudimos cargar tus notificaciones. Revisá tu conexión."
        }
        // Set after both paths so the loader always goes away.
        cargando = false
    }

    // Al entrar: cargar y luego marcar todas como leídas.
    LaunchedEffect(Unit) {
        // Loading comes first, so the leida flags shown are those from before marking; lista is
        // not refreshed afterwards, so unread dots stay until the screen is opened again.
        cargar()
        // A failure to mark as read is ignored and leaves the shown list untouched.
        try {
            FirebaseFunctions.getInstance().getHttpsCallable("marcarNotificacionesLeidas")
                .call(hashMapOf("dni" to dni)).await()
        } catch (_: Exception) { /* best-effort */ }
    }

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Back pops this screen off the navigation stack.
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.Filled.ArrowBack, null, tint = Crema)
            }
            Text("Notificaciones", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        when {
            // The first matching branch wins: loading, then error, then empty list, then the list
            // itself.
            cargando -> Box(Modifier.fillMaxSize(), Alignment.Center) { LogoLoader(size = 110.dp) }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text(error, color = TextoTenue, fontSize = 15.sp)
            }
            lista.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Notifications, null, tint = TextoTenue, modifier = Modifier.size(56.dp))
                    Spacer(Modifier.height(12.dp))
                    Text("No tenés notificaciones todavía.", color = TextoTenue, fontSize = 15.sp)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // No key is passed, so each row's remembered expansion follows its position in
                // lista.
                items(lista) { n -> FilaNotif(n) { abrir(nav, n) } }
            }
        }
    }
}

/**
 * Does nothing when rutaNotificacion returns null, which happens for any tipo outside its known
 * set.
 */
private fun abrir(nav: NavController, n: NotifApp) {
    rutaNotificacion(n.tipo, n.prestamoId, n.motivo)?.let { nav.navigate(it) }
}

/** The route a notice of this tipo opens, here and from a tapped push notice (MainActivity). */
internal fun rutaNotificacion(tipo: String, prestamoId: String, motivo: String): String? =
    when (tipo) {
        "solicitud_aprobada", "aviso_mora", "solicitud_rechazada", "refi_activada" -> "misCreditos/ver"
        "oferta_refi" -> "ofertaRefi"
        "comprobante_rechazado", "pago_aprobado" -> {
            // Abrir el crédito/cuota para ver el motivo (rechazo) o confirmar el pago (aprobado).
            if (prestamoId.isNotEmpty()) {
                // The motivo is %-encoded (spaces as %20, "+" as %2B) so that characters like & or ?
                // cannot break the route's query and navigation's decoding gives it back as is.
                // An empty motivo gives "motivo=".
                val motivo = URLEncoder.encode(motivo, "UTF-8").replace("+", "%20")
                "detalle/$prestamoId?motivo=$motivo"
            } else "misCreditos/ver"
        }
        else -> null
    }

/**
 * One card per notification: tapping the card toggles expansion, and the optional button runs
 * onClick to navigate. Worked case: a "pago_aprobado" row gets a green check, and once expanded
 * shows its motivo and a "Ver" button that leads to the detalle route.
 */
@Composable
private fun FilaNotif(n: NotifApp, onClick: () -> Unit) {
    // Each row starts collapsed; the state is not saved anywhere, so it is lost when the row
    // leaves composition.
    var expandida by remember { mutableStateOf(false) }
    // Only four tipos get their own icon and tint; every other tipo, including aviso_mora,
    // oferta_refi and refi_activada, uses the bell in Dorado.
    val (icono, color) = when (n.tipo) {
        "solicitud_aprobada" -> Icons.Filled.CheckCircle to VerdeNotif
        "comprobante_rechazado" -> Icons.Filled.WarningAmber to RojoNotif
        "solicitud_rechazada" -> Icons.Filled.WarningAmber to RojoNotif
        "pago_aprobado" -> Icons.Filled.CheckCircle to VerdeNotif
        else -> Icons.Filled.Notifications to Dorado
    }
    // Toda notificación es expandible; además, si corresponde, lleva botón de acción.
    val accion = n.tipo in setOf("solicitud_aprobada", "aviso_mora", "comprobante_rechazado",
        "solicitud_rechazada", "oferta_refi", "pago_aprobado", "refi_activada")
    // The whole card toggles expansion; the Button inside handles its own click and does not
    // toggle it.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { expandida = !expandida },
        shape = RoundedCornerShape(14.dp), color = SuperficieOscura
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Icon(icono, null, tint = color, modifier = Modifier.size(26.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(n.titulo, color = Crema, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    // Collapsed, the body is cut to two lines with an ellipsis; expanded, it shows
                    // every line.
                    Text(n.cuerpo, color = TextoTenue, fontSize = 13.sp,
                        maxLines = if (expandida) Int.MAX_VALUE else 2, overflow = if (expandida) TextOverflow.Clip else TextOverflow.Ellipsis)
                    // The motivo appears only when expanded and not blank, tinted with the row's
                    // tipo color.
                    if (n.motivo.isNotBlank() && expandida) {
                        Spacer(Modifier.height(6.dp))
                        Text("Motivo: ${n.motivo}", color = color, fontSize = 12.sp)
                    }
                }
                // The unread dot reflects leida as loaded, before the mark-as-read call.
                if (!n.leida) {
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.size(10.dp).background(Dorado, CircleShape))
                }
            }
            // The accion set holds the same seven tipos for which rutaNotificacion returns a
            // route, so the button appears only when tapping it can navigate.
            if (expandida && accion) {
                Spacer(Modifier.height(12.dp))
                Button(onClick = onClick, modifier = Modifier.align(Alignment.End),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)) {
                    Text("Ver", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
