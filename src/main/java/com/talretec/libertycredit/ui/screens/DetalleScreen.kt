/*
 * Shows one loan from the cached loan list and refreshes it from the server once on entry. It also
 * lets the user upload a deposit receipt, which is sent to a callable function and followed by
 * another refresh. State for the upload (which deposit opened the picker, which one is uploading,
 * the feedback text) is held here as MutableState and handed to each deposit block, which writes
 * it. The body picks a loader, an error text or the full detail from the loading flag and the loan
 * value.
 */
package com.talretec.libertycredit.ui.screens

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.DepositoApp
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.PrestamosCache
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.fechaLinda
import com.talretec.libertycredit.fechaVencida
import com.talretec.libertycredit.obtenerMisPrestamos
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Detalle de un crédito: resumen, próxima cuota, cronograma, pagos y depósitos con su comprobante. */
@Composable
fun DetalleScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Arguments are read once from the entry that is current on first composition and kept across
    // recompositions.
    val args = remember { nav.currentBackStackEntry?.arguments }
    val id = args?.getString("id") ?: ""
    // rutaNotificacion lo codificó con %XX y la navegación ya lo decodificó.
    val motivo = remember { args?.getString("motivo") ?: "" }
    // Starts from the cache, so a loan that is already cached renders at once. The loader only
    // shows when the cache had nothing for this id, including an empty id.
    var app by remember { mutableStateOf(PrestamosCache.porId(id)) }
    var cargando by remember { mutableStateOf(app == null) }
    // Id of the deposit whose receipt is being uploaded, or null when idle. The deposit blocks
    // read it to show progress.
    val subiendoId = remember { mutableStateOf<String?>(null) }
    // Set by a deposit block before it launches the picker, so the result callback knows which
    // deposit the file belongs to.
    val depositoSel = remember { mutableStateOf<DepositoApp?>(null) }
    val mensaje = remember { mutableStateOf<String?>(null) }

    // Se muestra lo que haya en caché mientras se piden los créditos: el aviso que abrió la pantalla
    // puede venir de un cambio (un comprobante rechazado) que la caché todavía no tiene.
    LaunchedEffect(Unit) {
        // If the refresh fails, the cached value stays on screen and only the failure is logged.
        try {
            obtenerMisPrestamos(context)
            app = PrestamosCache.porId(id)
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("getMisPrestamos · DetalleScreen", e)
        }
        // Cleared on both paths. With no cached loan and a failed refresh, the screen then shows
        // the error text.
        cargando = false
    }

    // El comprobante elegido se manda al depósito que abrió el selector.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val dep = depositoSel.value
        // A cancelled picker returns a null uri, and nothing is sent.
        if (uri == null || dep == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Set before any I/O so the chosen deposit shows it is uploading. It is cleared after
            // both success and failure.
            subiendoId.value = dep.id
            try {
                // An unknown type becomes "" and is treated as a non-image file.
                val mime = context.contentResolver.getType(uri) ?: ""
                val esImagen = mime.startsWith("image/")
                val bytes = leerBytes(esImagen, context, uri)
                // Any image is declared as "image/jpeg", whatever its original type. Other files
                // keep their own type, e.g. "application/pdf". NO_WRAP yields a single Base64 line
                // with no line breaks.
                FirebaseFunctions.getInstance().getHttpsCallable("subirComprobanteDeposito").call(hashMapOf(
                    "dni" to SesionLocal.dni(context), "prestamoId" to id, "depositoId" to dep.id,
                    "archivo" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                    "tipoArchivo" to if (esImagen) "image/jpeg" else mime
                )).await()
                // Reloads so the deposit's receipt state reflects what the server recorded after
                // the upload.
                obtenerMisPrestamos(context)
                app = PrestamosCache.porId(id)
                mensaje.value = "Comprobante enviado. Te avisamos cuando se verifique."
            } catch (e: Exception) {
                Monitor.registrarFalloFuncion("subirComprobanteDeposito · DetalleScreen", e)
                mensaje.value = "No se pudo subir el comprobante. Probá de nuevo."
            }
            subiendoId.value = null
        }
    }

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
            }
            Text("Detalle del crédito", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Local copy of the delegated state so the branches below can smart-cast it to non-null.
        val p = app
        // Order matters: while loading the loader wins, and only after loading does a null loan
        // mean an error.
        when {
            cargando -> Box(Modifier.fillMaxSize(), Alignment.Center) { LogoLoader(size = 110.dp) }
            p == null -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("No se pudo cargar el crédito.", color = RojoVencida, fontSize = 14.sp)
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Only a notification that carries a reason, such as a rejected receipt, shows
                // this red banner.
                if (motivo.isNotBlank()) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = RojoVencida.copy(alpha = 0.15f)) {
                        Text("Motivo: $motivo", Modifier.padding(12.dp), color = RojoVencida, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Tarjeta { DetalleResumen(p) }

                // This button sends 0 as the last route segment, while the loan list sends 1 for
                // the same screen.
                if (p.tieneProxima) Seccion("Próxima cuota") {
                    ProximaCuotaContent(p, fechaVencida(p.proxVenc))
                    Button(onClick = { nav.navigate("pagar/${p.id}/0") },
                        modifier = Modifier.fillMaxWidth().padding(10.dp), shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)) {
                        Text("Pagar", fontWeight = FontWeight.Bold)
                    }
                }

                Seccion("Cronograma") {
                    p.cronograma.forEach { c ->
                        // Una cuota pagada antes de su vencimiento figura como adelantada.
                        val (estado, color) = when {
                            c.pagada && c.adelantada -> "Adelantada" to Dorado
                            c.pagada -> "Pagada" to VerdeEstado
                            fechaVencida(c.vencimiento) -> "Vencida" to RojoVencida
                            else -> "Pendiente" to TextoTenue
                        }
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Cuota ${c.nro} · ${fechaLinda(c.vencimiento)}", color = TextoClaro, fontSize = 13.sp)
                                Text(estado, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(pesos(c.monto), color = TextoClaro, fontSize = 14.sp)
                        }
                    }
                }

                if (p.pagos.isNotEmpty()) Seccion("Pagos") {
                    p.pagos.forEach { g ->
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(g.concepto, color = TextoClaro, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                Text(pesos(g.monto), color = Dorado, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Text("${fechaLinda(g.fecha)} · ${g.medio}", color = TextoTenue, fontSize = 11.sp)
                            // desde 0 means the payment covers no installment. desde 2, hasta 4
                            // shows "Cuotas 2 a 4"; desde 3, hasta 3 shows "Cuota 3".
                            if (g.desde > 0) Text(
                                if (g.hasta > g.desde) "Cuotas ${g.desde} a ${g.hasta}" else "Cuota ${g.desde}",
                                color = TextoTenue, fontSize = 11.sp)
                            // Only payments that carry a fiscal receipt show this line.
                            g.comprobante?.let { cf ->
                                Text("${cf.tipo} ${cf.letra} ${cf.numero} · CAE ${cf.cae} · Total ${pesos(cf.total)}",
                                    color = TextoTenue, fontSize = 11.sp)
                            }
                        }
                    }
                }

                if (p.depositos.isNotEmpty()) Seccion("Depósitos") {
                    // The upload feedback appears only inside this section, so it is visible only
                    // when the loan has deposits.
                    mensaje.value?.let { Text(it, Modifier.padding(12.dp), color = Dorado, fontSize = 13.sp) }
                    // A deposit counts as overdue when its receipt is not approved and its date
                    // has passed. An approved one is never marked overdue.
                    p.depositos.forEach { deposito ->
                        DetalleBloqueDepositosContenido(app = deposito, estado = deposito.estadoComprobante,
                            vencido = deposito.estadoComprobante != "aprobado" && fechaVencida(deposito.fecha), subiendoId = subiendoId, picker = picker,
                            depositoSel = depositoSel, mensaje = mensaje)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Rounded dark card whose content stacks in a Column.
 */
@Composable
private fun Tarjeta(contenido: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = SuperficieOscura) {
        Column(content = contenido)
    }
}

/**
 * Titled card with spacing above and below the title. Callers place it inside a Column, so
 * sections stack vertically.
 */
@Composable
private fun Seccion(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(titulo, color = Crema, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Tarjeta(contenido)
}
