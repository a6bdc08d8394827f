/*
 * Loads the client's refinancing offer once by DNI and lists its options. The user picks one,
 * confirms it in a dialog and, after the server accepts it, sees the new installment and term.
 * Every value that the accept step changes lives in a MutableState created here. The State objects
 * are passed to the dialog handlers and to aceptar, while local delegates read them for drawing.
 * The body chooses loader, new-plan view, empty or error text, or the option list, from those
 * states.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.functions.FirebaseFunctions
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Pantalla "Oferta de refinanciación" (desde la notificación oferta_refi): el cliente elige
 *  una de las opciones de getOfertaRefi, confirma y ve su nuevo plan. */
@Composable
fun OfertaRefiScreen(nav: NavController) {
    val context = LocalContext.current
    // With no session the DNI is "", and the call is made with it anyway.
    val dni = remember { SesionLocal.dni(context) ?: "" }
    val scope = rememberCoroutineScope()
    var cargando by remember { mutableStateOf(true) }
    // Los State van a OfertaRefiAceptarClick / aceptar, que leen y escriben en ellos
    val ofertaIdState = remember { mutableStateOf("") }
    // Each pair holds one remembered State. The delegate is a var where this screen writes the
    // value, and a val where only aceptar does.
    var ofertaId by ofertaIdState
    val opcionesState = remember { mutableStateOf(emptyList<OpcionRefi>()) }
    var opciones by opcionesState
    // Starts at 0, so the first option is preselected and shown with the gold border.
    val seleccionState = remember { mutableStateOf(0) }
    var seleccion by seleccionState
    val mostrarConfirmState = remember { mutableStateOf(false) }
    var mostrarConfirm by mostrarConfirmState
    val aceptandoState = remember { mutableStateOf(false) }
    val aceptando by aceptandoState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val nuevaCuotaState = remember { mutableStateOf(0.0) }
    val nuevaCuota by nuevaCuotaState
    val nuevoPlazoState = remember { mutableStateOf(0) }
    val nuevoPlazo by nuevoPlazoState
    val listoNuevoPlanState = remember { mutableStateOf(false) }
    val listoNuevoPlan by listoNuevoPlanState

    LaunchedEffect(Unit) {
        try {
            // Fields that are missing or of the wrong type fall back to 0 or "". Items in
            // "opciones" that are not maps are dropped by mapNotNull.
            val res = FirebaseFunctions.getInstance().getHttpsCallable("getOfertaRefi")
                .call(hashMapOf("dni" to dni)).await()
            // {oferta: null} deja la lista vacía → "no tenés ofertas"
            val o = (res.data as? Map<*, *>)?.get("oferta") as? Map<*, *>
            if (o != null) {
                ofertaId = o["id"]?.toString() ?: ""
                // For example, {plazo: 12, cuota: 1500.5} becomes OpcionRefi(12, 1500.5, 0.0,
                // 0.0).
                opciones = (o["opciones"] as? List<*> ?: emptyList<Any?>()).mapNotNull { item ->
                    (item as? Map<*, *>)?.let { m ->
                        OpcionRefi(
                            plazo = (m["plazo"] as? Number)?.toInt() ?: 0,
                            cuota = (m["cuota"] as? Number)?.toDouble() ?: 0.0,
                            total = (m["total"] as? Number)?.toDouble() ?: 0.0,
                            intereses = (m["intereses"] as? Number)?.toDouble() ?: 0.0
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("getOfertaRefi · OfertaRefiScreen", e)
            // The options stay empty, so the empty branch below shows this text instead of the "no
            // offers" text.
            error = "No pudimos cargar tu oferta. Revisá tu conexión."
        }
        // Cleared on both paths.
        cargando = false
    }

    if (mostrarConfirm) {
        // The option is read from the current selection each time the dialog is drawn.
        val o = opciones[seleccion]
        // The dialog buttons get their handlers from OfertaRefiCerrarConfirm and
        // OfertaRefiAceptarClick. The latter receives the State objects, not their values, so it
        // can write the accept result back into them.
        AlertDialog(
            onDismissRequest = OfertaRefiCerrarConfirm(mostrarConfirmState),
            title = { Text("Confirmar refinanciación", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
            text = { Text("Tu saldo pasa a ${o.plazo} cuotas de ${pesos(o.cuota)} (total ${pesos(o.total)}).", fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = OfertaRefiAceptarClick(mostrarConfirmState, scope, seleccionState, opcionesState,
                    aceptandoState, errorState, dni, ofertaIdState, nuevaCuotaState, nuevoPlazoState, listoNuevoPlanState)) {
                    Text("Aceptar", color = Dorado)
                }
            },
            dismissButton = { TextButton(onClick = OfertaRefiCerrarConfirm(mostrarConfirmState)) { Text("Cancelar", color = TextoTenue) } }
        )
    }

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
            }
            Text("Refinanciación", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // The new-plan branch comes before the option checks, so after a successful accept it
            // replaces the list.
            cargando -> Box(Modifier.fillMaxSize(), Alignment.Center) { LogoLoader(size = 110.dp) }
            // Plan aceptado → nueva cuota y plazo, y de vuelta al inicio
            listoNuevoPlan -> Column(Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text("¡Listo! Tu nuevo plan", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Both values come from the accept response and are 0 if it omitted them.
                Text("$nuevoPlazo cuotas de", color = TextoTenue, fontSize = 14.sp)
                Text(pesos(nuevaCuota), color = Dorado, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(28.dp))
                Button(onClick = { nav.navigate("home", OfertaRefiNavToHome) },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text("Volver al inicio", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
            opciones.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                // A load error reuses this empty-list layout, with its own text replacing the
                // default.
                Text(error.ifEmpty { "No tenés ofertas de refinanciación por ahora." }, color = TextoTenue,
                    fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Elegí el plan que mejor te quede", color = TextoTenue, fontSize = 14.sp)
                // Tapping a card only moves the selection. Nothing is sent until the dialog is
                // confirmed.
                opciones.forEachIndexed { i, o ->
                    Surface(Modifier.fillMaxWidth().clickable { seleccion = i }, shape = RoundedCornerShape(16.dp),
                        color = SuperficieOscura, border = if (i == seleccion) BorderStroke(2.dp, Dorado) else null) {
                        Column(Modifier.padding(16.dp)) {
                            Text("${o.plazo} cuotas de ${pesos(o.cuota)}", color = Crema, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text("Total ${pesos(o.total)} · Intereses ${pesos(o.intereses)}", color = TextoTenue, fontSize = 13.sp)
                        }
                    }
                }
                // After a failed accept, the server's reason or a fallback text appears here above
                // the button.
                if (error.isNotEmpty()) Text(error, color = RojoMal, fontSize = 14.sp)
                // Disabled while an accept is in flight, so the dialog can't be reopened for a
                // second request.
                Button(onClick = { mostrarConfirm = true }, enabled = !aceptando,
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text(if (aceptando) "Aceptando…" else "Aceptar este plan", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** Acepta la opción elegida (la llama OfertaRefiAceptarClick); escribe el resultado en los State. */
internal fun aceptar(
    scope: CoroutineScope, seleccion: MutableState<Int>, opciones: MutableState<List<OpcionRefi>>,
    aceptando: MutableState<Boolean>, error: MutableState<String>, dni: String, ofertaId: MutableState<String>,
    nuevaCuota: MutableState<Double>, nuevoPlazo: MutableState<Int>, listoNuevoPlan: MutableState<Boolean>
) {
    // The term is taken before the coroutine starts, so a later change of selection does not alter
    // the request.
    val plazo = opciones.value[seleccion.value].plazo
    // The previous error is cleared and the busy flag set before the call, so the button shows
    // "Aceptando…" at once.
    error.value = ""
    aceptando.value = true
    scope.launch {
        try {
            val r = FirebaseFunctions.getInstance().getHttpsCallable("aceptarOfertaRefi")
                .call(hashMapOf("dni" to dni, "ofertaId" to ofertaId.value, "plazo" to plazo)).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
            // Only a Boolean true counts as success. Anything else, including a missing "ok", is
            // treated as a refusal.
            if (r["ok"] == true) {
                nuevaCuota.value = (r["nuevaCuota"] as? Number)?.toDouble() ?: 0.0
                nuevoPlazo.value = (r["nuevoPlazo"] as? Number)?.toInt() ?: 0
                listoNuevoPlan.value = true
            } else error.value = r["motivo"] as? String ?: "No se pudo aceptar la oferta."
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("aceptarOfertaRefi · OfertaRefiScreen", e)
            error.value = "No se pudo aceptar la oferta. Revisá tu conexión."
        }
        // Reset after success, refusal or exception alike, re-enabling the button.
        aceptando.value = false
    }
}
