/*
 * Shows the user's verification status and, while nothing has been sent or after a rejection, lets
 * them declare a monthly income and pick a PDF or image proof to submit. On first composition a
 * Firebase callable function is asked for the status of the DNI stored in SesionLocal. Until it
 * answers, and while a submission is in flight, only the header and a loader are drawn. The status
 * string decides what appears: "sin_enviar" and "rechazada" show the form, "aprobada" adds the
 * credit request button, and every loaded state offers identity validation. A failure in either
 * call is reported to Monitor and shown as an inline error without leaving the screen.
 */
package com.talretec.libertycredit.ui.screens

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** "Mi documentación": el estado de la verificación y el envío de lo que revisa la financiera. */
@Composable
fun VerificacionScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once while the screen stays composed; with no stored session the empty string is sent
    // as the DNI.
    val dni = remember { SesionLocal.dni(context) ?: "" }
    // Null means the status has not loaded yet and keeps the loader on screen. The first call
    // always sets it, on success or on failure.
    var estado by remember { mutableStateOf<String?>(null) }
    // Holds only digit characters because the field filters its input; emptiness is checked before
    // sending.
    var ingreso by remember { mutableStateOf("") }
    var documento by remember { mutableStateOf<Uri?>(null) }
    // True from the moment sending starts until the coroutine ends, whether it succeeds or fails.
    // While true the loader replaces the form, so the send button cannot be tapped a second time.
    var enviando by remember { mutableStateOf(false) }
    // The empty string means there is no message; only a non-empty error is rendered.
    var error by remember { mutableStateOf("") }
    // OpenDocument returns null when the picker is cancelled, so the check keeps any earlier
    // selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) documento = it }

    // Keyed on Unit, so it runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A thrown exception falls back to "sin_enviar", so a network error still shows the form
        // with a message instead of loading forever.
        estado = try {
            val r = FirebaseFunctions.getInstance().getHttpsCallable("getEstadoVerificacion")
                .call(hashMapOf("dni" to dni)).await().data as? Map<*, *>
            // A response that is not a map, or that has no string "estado", is also treated as not
            // sent.
            r?.get("estado") as? String ?: "sin_enviar"
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("getEstadoVerificacion · VerificacionScreen", e)
            error = "No se pudo cargar el estado de tu documentación."
            "sin_enviar"
        }
    }

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
            }
            Text("Mi documentación", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Copied to a local val because a delegated state property cannot be smart-cast; from here
        // on e is non-null.
        val e = estado
        // return@Column ends the outer column after the header row, so the back button stays
        // usable while loading.
        if (e == null || enviando) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LogoLoader(size = 110.dp) }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
            // Any unrecognised status string gets the same text as "sin_enviar".
            Text(
                when (e) {
                    "pendiente" -> "Tu documentación está en revisión. Te avisamos cuando la financiera la revise."
                    "rechazada" -> "Tu documentación fue rechazada. Revisala y volvé a enviarla."
                    "aprobada" -> "Tu documentación está aprobada. Ya podés pedir tu crédito."
                    else -> "Todavía no enviaste tu documentación. Cargá tu ingreso mensual y un comprobante para que la financiera lo revise."
                },
                color = Crema, fontSize = 15.sp
            )
            Spacer(Modifier.height(20.dp))
            // Only these two states can submit; "pendiente" and "aprobada" hide both the form and
            // the send button.
            if (e == "sin_enviar" || e == "rechazada") {
                OutlinedTextField(
                    value = ingreso, onValueChange = { ingreso = it.filter { c -> c.isDigit() } },
                    label = { Text("Ingreso mensual declarado") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = camposColor()
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { picker.launch(arrayOf("application/pdf", "image/*")) },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)
                ) { Text(if (documento == null) "Elegir comprobante de ingresos (PDF / imagen)" else "Documento elegido ✓ (cambiar)") }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        val doc = documento
                        when {
                            // Checks run in order: when both fields are missing, only the income
                            // message is shown.
                            ingreso.isEmpty() -> error = "Ingresá tu ingreso mensual."
                            doc == null -> error = "Elegí el documento."
                            else -> {
                                error = ""
                                // Set before launching, so the loader appears on the next frame.
                                enviando = true
                                scope.launch {
                                    try {
                                        // getType may return null for a Uri with no known type.
                                        // The empty string then makes esImagen false and is sent
                                        // unchanged as tipoArchivo.
                                        val mime = context.contentResolver.getType(doc) ?: ""
                                        val esImagen = mime.startsWith("image/")
                                        val bytes = leerBytes(esImagen, context, doc)
                                        // Sends the DNI, the income as a Long, and the bytes as
                                        // one Base64 string (NO_WRAP adds no line breaks). The
                                        // declared type is image/jpeg for any image, whatever its
                                        // subtype; any other file keeps the resolver's type.
                                        FirebaseFunctions.getInstance().getHttpsCallable("enviarDocumentacion").call(hashMapOf(
                                            "dni" to dni, "ingresoMensual" to ingreso.toLong(),
                                            "documento" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                                            "tipoArchivo" to if (esImagen) "image/jpeg" else mime
                                        )).await()
                                        // Set locally without asking the backend again: the form
                                        // disappears and the in-review text shows.
                                        estado = "pendiente"
                                    } catch (ex: Exception) {
                                        Monitor.registrarFalloFuncion("enviarDocumentacion · VerificacionScreen", ex)
                                        error = "No se pudo enviar tu documentación. Probá de nuevo."
                                    }
                                    // Runs after both success and failure, so the loader always
                                    // clears. After a failure the form returns with the typed
                                    // income and the chosen document still in place.
                                    enviando = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text("Enviar documentación", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(12.dp))
            }
            if (error.isNotEmpty()) { Text(error, color = RojoMal, fontSize = 13.sp); Spacer(Modifier.height(12.dp)) }
            // Shown in every loaded state, including "pendiente" and "aprobada".
            OutlinedButton(
                onClick = { nav.navigate("validarIdentidad") },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)
            ) { Text("Validar mi identidad (fotos del DNI)") }
            // Credit requests are offered only once the documentation is approved.
            if (e == "aprobada") {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { nav.navigate("solicitar") },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text("Pedir un crédito", fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(8.dp))
            Text("La financiera revisa tu documentación y te avisa por notificación.", color = TextoTenue, fontSize = 12.sp)
        }
    }
}
