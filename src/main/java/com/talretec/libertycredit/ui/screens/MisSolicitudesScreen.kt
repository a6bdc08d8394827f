/*
 * Shows the signed-in user's credit requests: it fetches them once from a Firebase callable
 * function, turns each returned map into a SolicitudUi, and renders a loading, error, empty or
 * list state. MisSolicitudesScreen holds the loading flag, error text and list as Compose state,
 * and the fetch coroutine updates them. Changing that state recomposes the screen, and the list
 * state draws one TarjetaSolicitud card per request, which picks its colour, icon and label from
 * the estado string.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Status colours are internal, so other screens in the same module can reuse them for approved and
 * rejected states.
 */
internal val VerdeOk = Color(0xFF5FA13E)
internal val RojoMal = Color(0xFFC0563F)

/**
 * The screen starts in the loading state and leaves it only after the fetch coroutine finishes,
 * whether it succeeds or fails.
 */
@Composable
fun MisSolicitudesScreen(nav: NavController) {
    val context = LocalContext.current
    // If no DNI is stored, an empty string is sent to the backend instead of null. remember reads
    // the session only on first composition.
    val dni = remember { SesionLocal.dni(context) ?: "" }

    // The when block below checks these states in order: loading first, then a non-empty error,
    // then an empty list, then the cards.
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var solicitudes by remember { mutableStateOf<List<SolicitudUi>>(emptyList()) }

    // Trae las solicitudes del backend al abrir la pantalla
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this block once when the screen enters composition, not on
        // every recomposition.
        try {
            val res = FirebaseFunctions.getInstance()
                .getHttpsCallable("getMisSolicitudes")
                .call(hashMapOf("dni" to dni)).await()
            // Every cast is a safe cast with a fallback, so a missing or mistyped field yields an
            // empty result instead of throwing.
            val m = res.data as? Map<*, *> ?: emptyMap<Any, Any>()
            val arr = m["solicitudes"] as? List<*> ?: emptyList<Any>()
            // mapNotNull silently drops any list element that is not a map.
            solicitudes = arr.mapNotNull { item ->
                val s = item as? Map<*, *> ?: return@mapNotNull null
                // Numbers are read as Number, so integer, long or double values all work. For
                // example, an Integer 15000 for monto becomes 15000.0. A missing estado defaults
                // to "pendiente", which the card shows as "En revisión".
                SolicitudUi(
                    monto            = (s["monto"] as? Number)?.toDouble() ?: 0.0,
                    cuotas           = (s["cuotas"] as? Number)?.toInt() ?: 0,
                    motivo           = s["motivo"] as? String ?: "",
                    estado           = s["estado"] as? String ?: "pendiente",
                    motivoRechazo    = s["motivoRechazo"] as? String ?: "",
                    montoAprobado    = (s["montoAprobado"] as? Number)?.toDouble() ?: 0.0,
                    cuotasAprobadas  = (s["cuotasAprobadas"] as? Number)?.toInt() ?: 0,
                    pedidoEn         = (s["pedidoEn"] as? Number)?.toLong() ?: 0L
                )
            }
        } catch (e: Exception) {
            // Failures in the call or the await are logged and turned into a fixed user-facing
            // message. The list then stays empty.
            Monitor.registrarFalloFuncion("getMisSolicitudes · MisSolicitudesScreen", e)
            error = "No se pudieron cargar tus solicitudes."
        }
        // This runs after both the success and the failure path, so the loader always gives way to
        // either the error or the content.
        cargando = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            // === Encabezado con botón atrás ===
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Going back pops this screen off the navigation stack instead of navigating to a
                // fixed route.
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Atrás", tint = Crema)
                }
                Text("Mis solicitudes", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            when {
                // While loading, only the loader is shown, even if an earlier error message
                // exists.
                cargando -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { LogoLoader(size = 110.dp) }

                // An error takes priority over the empty state, so a failed fetch never shows the
                // "no requests yet" prompt.
                error.isNotEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { Text(error, color = RojoMal, fontSize = 14.sp) }

                // This empty state is reached only after a successful fetch that returned no
                // usable request maps.
                solicitudes.isEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Filled.Inbox, contentDescription = null,
                        modifier = Modifier.size(64.dp), tint = TextoTenue)
                    Spacer(Modifier.height(16.dp))
                    Text("Todavía no pediste ningún crédito",
                        color = Crema, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                    Spacer(Modifier.height(8.dp))
                    Text("Cuando solicites un crédito, vas a poder seguir su estado acá.",
                        color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    // The button opens the "solicitar" route so the user can make their first
                    // request.
                    Button(
                        onClick = { nav.navigate("solicitar") },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Dorado, contentColor = OlivaOscuro)
                    ) { Text("Pedir un crédito") }
                }

                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    // This is a plain scrolling Column, not a lazy list, so every card is composed
                    // at once. Each card is followed by a 12 dp gap, and a final 20 dp spacer pads
                    // the bottom.
                    solicitudes.forEach { s ->
                        TarjetaSolicitud(s)
                        Spacer(Modifier.height(12.dp))
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

/**
 * Only the exact strings "aprobada" and "rechazada" get their own styling. Any other estado,
 * including the "pendiente" default, falls into the amber "En revisión" style.
 */
@Composable
private fun TarjetaSolicitud(s: SolicitudUi) {
    // Color, ícono y texto según estado
    val (colorEstado, iconoEstado, textoEstado) = when (s.estado) {
        "aprobada"  -> Triple(VerdeOk, Icons.Filled.CheckCircle, "Aprobada")
        "rechazada" -> Triple(RojoMal, Icons.Filled.Cancel, "Rechazada")
        else        -> Triple(Dorado, Icons.Filled.HourglassBottom, "En revisión")
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = SuperficieOscura
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Fila superior: monto pedido + etiqueta de estado
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the amount take up the free width and pushes the status pill to
                // the right edge.
                Text(pesos(s.monto), color = Crema, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // RoundedCornerShape(50) is a percentage, so the corners fully round into a pill.
                // The background is the status colour at 18% opacity.
                Surface(shape = RoundedCornerShape(50),
                    color = colorEstado.copy(alpha = 0.18f)) {
                    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(iconoEstado, contentDescription = null,
                            modifier = Modifier.size(14.dp), tint = colorEstado)
                        Spacer(Modifier.width(4.dp))
                        Text(textoEstado, color = colorEstado, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // The motivo is appended only if it is not blank. For example, 12 cuotas with motivo
            // "Auto" gives "12 cuotas · Auto", and with a blank motivo it gives just "12 cuotas".
            Text(
                "${s.cuotas} cuotas" + if (s.motivo.isNotBlank()) " · ${s.motivo}" else "",
                color = TextoTenue, fontSize = 13.sp
            )
            // The parsing default for pedidoEn is 0, so this check hides the date line when the
            // backend sent no timestamp.
            if (s.pedidoEn > 0) {
                Text("Pedido el ${formatearFecha(s.pedidoEn)}",
                    color = TextoTenue, fontSize = 12.sp)
            }
            // Si fue aprobada, mostrar un aviso
            if (s.estado == "aprobada") {
                // Approved requests get a green banner below the details, tinted at 12% opacity.
                Spacer(Modifier.height(8.dp))
                Surface(modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = VerdeOk.copy(alpha = 0.12f)) {
                    Text("Tu crédito fue aprobado",
                        modifier = Modifier.padding(10.dp),
                        color = VerdeOk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Si fue rechazada, mostrar el motivo
            if (s.estado == "rechazada" && s.motivoRechazo.isNotBlank()) {
                // For rejected requests, the reason box appears only if a non-blank reason exists.
                // Otherwise only the red pill marks the rejection.
                Spacer(Modifier.height(8.dp))
                Surface(modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = RojoMal.copy(alpha = 0.12f)) {
                    Text("Motivo: ${s.motivoRechazo}",
                        modifier = Modifier.padding(10.dp), color = RojoMal, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Takes milliseconds since the epoch and returns an empty string if formatting fails, so the card
 * still renders.
 */
private fun formatearFecha(ms: Long): String {
    return try {
        // A new formatter is created on each call. It uses the day/month/year order and the
        // device's default time zone.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("es", "AR"))
        // Date(ms) interprets the value as epoch milliseconds, so a timestamp sent in seconds
        // would show a date in early 1970.
        sdf.format(Date(ms))
    } catch (e: Exception) {
        ""
    }
}
