/*
 * A screen that collects three identity photos (ID front, ID back and a selfie) by camera or
 * gallery, then sends them off for checking against the session's DNI. Three parallel lists of
 * remembered state, indexed by slot, hold the photos, their results and their reasons. The slot
 * state records which slot a launcher result belongs to, so both launchers share one route through
 * asignar. The button launches validarIdentidad with all that state while paso 1 shows a loading
 * overlay. When paso reaches 2, the screen pops itself off the back stack.
 */
package com.talretec.libertycredit.ui.screens

import android.net.Uri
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import kotlinx.coroutines.launch

/** El mismo control de fotos del registro, para el DNI de la sesión; vuelve atrás cuando pasan las tres. */
@Composable
fun ValidarIdentidadScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to an empty string when the session has no DNI. It is held as state because
    // validarIdentidad takes it in that form.
    val dni = remember { mutableStateOf(SesionLocal.dni(context) ?: "") }
    // Índices 0 frente, 1 dorso, 2 selfie; motivos[3] es el motivo general.
    val uris = remember { List(3) { mutableStateOf<Uri?>(null) } }
    // Each entry starts as null and is handed to its RanuraFoto alongside the photo and reason of
    // the same index.
    val oks = remember { List(3) { mutableStateOf<Boolean?>(null) } }
    val motivos = remember { List(4) { mutableStateOf("") } }
    // Remembered across presses of the button, so every call to validarIdentidad gets the same
    // counter rather than a fresh zero.
    val intentosSelfie = remember { mutableStateOf(0) }
    val paso = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    // Passed with the slot index to abrirCamara and abrirGaleria, and read back through asignar,
    // so a launcher result lands in the slot that was tapped.
    val slot = remember { mutableStateOf(0) }
    // TakePicture only reports success as a Boolean, so the target Uri handed to abrirCamara is
    // kept here to know where the picture went.
    val uriCamara = remember { mutableStateOf<Uri?>(null) }
    // Both launchers feed this one lambda, which hands asignar every slot's three states plus the
    // general reason.
    val poner = { uri: Uri? ->
        asignar(slot, uris[0], oks[0], motivos[0], uris[1], oks[1], motivos[1], uris[2], oks[2], motivos[2], motivos[3], uri)
    }
    // GetContent yields null when the picker is dismissed, and that null is passed through to
    // asignar unchanged.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { poner(it) }
    // A false result, such as a cancelled capture, assigns nothing, so the slot keeps its previous
    // photo.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) poner(uriCamara.value) }

    // validarIdentidad deja el paso en 2 cuando las tres fotos pasaron.
    if (paso.value == 2) LaunchedEffect(Unit) { nav.popBackStack() }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
                }
                Text("Validar identidad", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // The index from forEachIndexed selects the state lists, so this order must stay
                // front, back, selfie to match the indices 0, 1 and 2.
                listOf(
                    "1 · Frente del DNI" to "La cara con tu foto, nombre y número. Que se lea bien.",
                    "2 · Dorso del DNI" to "La parte de atrás, donde está el número de trámite.",
                    "3 · Selfie con el DNI" to "Mostrá tu cara completa y el DNI completo, sin taparte."
                ).forEachIndexed { i, (titulo, instruccion) ->
                    RanuraFoto(titulo, instruccion, uris[i].value, oks[i].value, motivos[i].value,
                        onCamara = { abrirCamara(context, camara, slot, uriCamara, i) },
                        onGaleria = { abrirGaleria(galeria, slot, i) })
                    Spacer(Modifier.height(18.dp))
                }
                // Shows the general reason first, then the local error, and skips whichever is
                // empty.
                listOf(motivos[3].value, error.value).filter { it.isNotEmpty() }.forEach {
                    Text(it, color = RojoMal, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                }
                Button(
                    onClick = {
                        if (uris.any { it.value == null }) error.value = "Faltan fotos: cargá las tres."
                        else {
                            // Clears a stale "missing photos" message before a new attempt, and
                            // paso 1 brings up the overlay below.
                            error.value = ""
                            paso.value = 1
                            // The scope belongs to this composition, so the check is cancelled if
                            // the screen leaves composition.
                            scope.launch {
                                validarIdentidad(context, uris[0], uris[1], uris[2], dni, oks[0], oks[1], oks[2],
                                    motivos[0], motivos[1], motivos[2], motivos[3], intentosSelfie, paso, error)
                            }
                        }
                    },
                    Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(Dorado, OlivaOscuro)
                ) { Text("Validar mi identidad", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Declared after the main Column inside the same Box, so it is drawn on top of the form
        // while paso is 1.
        if (paso.value == 1) {
            Box(Modifier.fillMaxSize().background(FondoOscuro.copy(alpha = 0.93f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LogoLoader(size = 130.dp)
                    Spacer(Modifier.height(24.dp))
                    Text("Libi está revisando cada foto…", color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
