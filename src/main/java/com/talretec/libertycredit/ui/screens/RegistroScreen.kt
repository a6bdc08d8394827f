/*
 * Runs a four-step sign-up flow whose current step lives in `paso`. Step 0 collects a DNI number
 * and three photos (front, back, selfie). Step 1 is a covering overlay shown while a cloud
 * function checks those photos. Step 2 collects a password, and step 3 offers fingerprint sign-in.
 * All state is created as remembered `MutableState` holders in `RegistroScreen` and passed to the
 * top-level helpers (`asignar`, `validarIdentidad`, `crearCuenta`), which write results straight
 * back so Compose recomposes. Photos arrive through a camera or gallery launcher, and a shared
 * `slot` index, which must be set before each launch, tells the result callback which of the three
 * photos it belongs to. Photos are shrunk and Base64-encoded by `comprimirImagen`/`uriABase64`
 * before being sent.
 */
package com.talretec.libertycredit.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.Biometria
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.Notificaciones
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoTenue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Moves through the steps as follows: the validate button sets `paso` from 0 to 1,
 * `validarIdentidad` sets it to 2 or back to 0, `crearCuenta` sets it from 2 to 3, and step 3
 * leaves the screen through `irHome`.
 */
@Composable
fun RegistroScreen(nav: NavController) {
    // The state holders are handed to the helpers that update them
    val pasoState = remember { mutableStateOf(0) }
    var paso by pasoState
    val dniState = remember { mutableStateOf("") }
    var dni by dniState
    val uriFrenteState = remember { mutableStateOf<Uri?>(null) }
    val uriFrente by uriFrenteState
    val uriDorsoState = remember { mutableStateOf<Uri?>(null) }
    val uriDorso by uriDorsoState
    val uriSelfieState = remember { mutableStateOf<Uri?>(null) }
    val uriSelfie by uriSelfieState
    val okFrenteState = remember { mutableStateOf<Boolean?>(null) }
    // Declared as `var` because the DNI field clears the front photo's verdict and reason whenever
    // the number is edited.
    var okFrente by okFrenteState
    val okDorsoState = remember { mutableStateOf<Boolean?>(null) }
    val okDorso by okDorsoState
    val okSelfieState = remember { mutableStateOf<Boolean?>(null) }
    val okSelfie by okSelfieState
    val motivoFrenteState = remember { mutableStateOf("") }
    var motivoFrente by motivoFrenteState
    val motivoDorsoState = remember { mutableStateOf("") }
    val motivoDorso by motivoDorsoState
    val motivoSelfieState = remember { mutableStateOf("") }
    val motivoSelfie by motivoSelfieState
    val motivoGeneralState = remember { mutableStateOf("") }
    val motivoGeneral by motivoGeneralState
    val claveState = remember { mutableStateOf("") }
    var clave by claveState
    // Kept local because no helper needs it: it is only compared with `clave` before `crearCuenta`
    // is launched.
    var clave2 by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Counts rejected selfies and is sent with every validation call; nothing on this screen
    // resets it, so the count grows across retries.
    val intentosSelfie = remember { mutableStateOf(0) }
    // Kept separate from `paso` because account creation stays on step 2 while the overlay is
    // shown; the flag switches the overlay on and changes its text.
    val procesandoState = remember { mutableStateOf(false) }
    var procesando by procesandoState

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Set by `abrirCamara`/`abrirGaleria` just before a launcher starts, and read when the result
    // comes back; `asignar` treats any value other than 0 or 1 as the selfie.
    val slot = remember { mutableStateOf(0) } // 0 frente, 1 dorso, 2 selfie
    // Holds the file Uri given to `TakePicture`, because that contract's callback returns only a
    // success flag, not the Uri.
    val uriCamara = remember { mutableStateOf<Uri?>(null) }

    // `GetContent` returns null when the user backs out of the picker; `asignar` ignores null, so
    // the slot keeps its previous photo and verdict.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        asignar(slot, uriFrenteState, okFrenteState, motivoFrenteState, uriDorsoState, okDorsoState, motivoDorsoState,
            uriSelfieState, okSelfieState, motivoSelfieState, motivoGeneralState, uri)
    }
    // When the capture is reported as failed, no slot is touched and the existing photo stays.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            asignar(slot, uriFrenteState, okFrenteState, motivoFrenteState, uriDorsoState, okDorsoState, motivoDorsoState,
                uriSelfieState, okSelfieState, motivoSelfieState, motivoGeneralState, uriCamara.value)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Text("Crear cuenta", color = Crema, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Step 1 falls into the `else` branch, so the step-0 subtitle stays behind the overlay
            // while validation runs.
            Text(
                when (paso) {
                    2 -> "Creá tu clave de acceso"
                    3 -> "Un último paso"
                    else -> "Validá tu identidad para empezar"
                },
                color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))

            // ---------- PASO 0 ----------
            if (paso == 0) {
                // The filter keeps digits only, so typing "12.345.678" stores "12345678". Only the
                // front photo's verdict is cleared here; the back and selfie verdicts stay as they
                // were.
                OutlinedTextField(
                    value = dni,
                    onValueChange = { dni = it.filter { c -> c.isDigit() }; okFrente = null; motivoFrente = "" },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Número de DNI") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = camposColor()
                )
                Spacer(Modifier.height(22.dp))

                // The slot numbers 0, 1 and 2 passed to the launch helpers must match the mapping
                // in `asignar`, or a result would land in the wrong photo slot.
                RanuraFoto("1 · Frente del DNI", "La cara con tu foto, nombre y número. Que se lea bien.",
                    uriFrente, okFrente, motivoFrente,
                    onCamara = { abrirCamara(context, camara, slot, uriCamara, 0) },
                    onGaleria = { abrirGaleria(galeria, slot, 0) }
                )
                Spacer(Modifier.height(18.dp))
                RanuraFoto("2 · Dorso del DNI", "La parte de atrás, donde está el número de trámite.",
                    uriDorso, okDorso, motivoDorso,
                    onCamara = { abrirCamara(context, camara, slot, uriCamara, 1) },
                    onGaleria = { abrirGaleria(galeria, slot, 1) }
                )
                Spacer(Modifier.height(18.dp))
                RanuraFoto("3 · Selfie con el DNI", "Mostrá tu cara completa y el DNI completo, sin taparte.",
                    uriSelfie, okSelfie, motivoSelfie,
                    onCamara = { abrirCamara(context, camara, slot, uriCamara, 2) },
                    onGaleria = { abrirGaleria(galeria, slot, 2) }
                )

                // Shows a server reason that is not tied to any single photo; `asignar` clears it
                // whenever a new photo is placed.
                if (motivoGeneral.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(motivoGeneral, color = RojoMal, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(error, color = RojoMal, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(22.dp))
                // The checks run in order and only the first failure is shown: for example, a
                // 6-digit DNI reports the DNI error even if every photo is missing. `paso` is set
                // to 1 before the launch so the overlay covers the form at once, and
                // `validarIdentidad` sets the next step.
                Button(
                    onClick = {
                        when {
                            dni.length < 7 -> error = "Ingresá un DNI válido."
                            uriFrente == null -> error = "Falta la foto del frente del DNI."
                            uriDorso == null -> error = "Falta la foto del dorso del DNI."
                            uriSelfie == null -> error = "Falta la selfie sosteniendo el DNI."
                            else -> {
                                error = ""
                                paso = 1
                                // This coroutine runs in the scope from `rememberCoroutineScope`,
                                // which is cancelled when the screen leaves composition.
                                scope.launch {
                                    validarIdentidad(context, uriFrenteState, uriDorsoState, uriSelfieState, dniState,
                                        okFrenteState, okDorsoState, okSelfieState, motivoFrenteState, motivoDorsoState,
                                        motivoSelfieState, motivoGeneralState, intentosSelfie, pasoState, errorState)
                                }
                            }
                        }
                    },
                    Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(Dorado, OlivaOscuro)
                ) { Text("Validar mi identidad", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { nav.navigate("login") }) { Text("¿Ya tenés cuenta? Ingresá", color = TextoTenue) }
            }

            // ---------- PASO 2: CLAVE ----------
            if (paso == 2) {
                OutlinedTextField(
                    value = clave, onValueChange = { clave = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clave de acceso (mínimo 4 caracteres)") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), colors = camposColor()
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = clave2, onValueChange = { clave2 = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Repetí la clave") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), colors = camposColor()
                )
                if (error.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(error, color = RojoMal, fontSize = 13.sp) }
                Spacer(Modifier.height(24.dp))
                // The length check comes first, so "abc" typed twice gets the length error, not
                // the mismatch error. `procesando` is set before the launch so the overlay appears
                // immediately; `crearCuenta` clears it when it finishes.
                Button(
                    onClick = {
                        when {
                            clave.length < 4 -> error = "La clave tiene que tener al menos 4 caracteres."
                            clave != clave2 -> error = "Las claves no coinciden."
                            else -> {
                                error = ""
                                procesando = true
                                scope.launch { crearCuenta(context, dniState, claveState, procesandoState, pasoState, nav, errorState) }
                            }
                        }
                    },
                    Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(Dorado, OlivaOscuro)
                ) { Text("Crear mi cuenta", fontWeight = FontWeight.Bold) }
            }

            // ---------- PASO 3: HUELLA ----------
            if (paso == 3) {
                Spacer(Modifier.height(10.dp))
                Icon(Icons.Filled.Fingerprint, null, Modifier.size(64.dp), tint = Dorado)
                Spacer(Modifier.height(16.dp))
                Text("Entrá con tu huella", color = Crema, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("Activá la huella para entrar más rápido la próxima vez, sin escribir la clave.",
                    color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                // Passes two callbacks to `Biometria.pedir`. On success, `biometriaExitosa` turns
                // on biometric sign-in and goes home. On error, `biometriaError` goes home without
                // turning it on.
                Button(
                    onClick = {
                        Biometria.pedir(
                            context,
                            "Activá tu huella",
                            "Confirmá con tu huella para activarla",
                            { biometriaExitosa(context, nav) },
                            { biometriaError(nav, it) }
                        )
                    },
                    Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(Dorado, OlivaOscuro)
                ) { Text("Activar huella", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(8.dp))
                // Skips fingerprint setup and leaves through `irHome`; biometric sign-in is not
                // turned on.
                TextButton(onClick = { irHome(nav) }) { Text("Lo hago después", color = TextoTenue) }
            }
        }

        // Overlay de procesamiento (validación y creación)
        if (paso == 1 || procesando) {
            Box(
                Modifier.fillMaxSize().background(FondoOscuro.copy(alpha = 0.93f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LogoLoader(size = 130.dp)
                    Spacer(Modifier.height(24.dp))
                    Text(
                        if (procesando) "Creando tu cuenta…" else "Validando tu identidad…",
                        color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    // The photo-review subtitle appears only during validation, not during account
                    // creation.
                    if (!procesando) Text("Libi está revisando cada foto", color = TextoTenue, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Una ranura de foto con tres formas de mostrarse:
 *   - sin foto:      instrucciones + botones Cámara/Galería
 *   - con motivo:    foto + "Libi: <motivo>" + botones para repetirla
 *   - aprobada:      insignia verde + "Verificada", sin botones
 */
@Composable
internal fun RanuraFoto(
    titulo: String,
    instruccion: String,
    uri: Uri?,
    aprobada: Boolean?,          // true si fue aprobada
    motivo: String,              // motivo del rechazo (vacío si no hubo)
    onCamara: () -> Unit,
    onGaleria: () -> Unit
) {
    // Counts as verified only when the verdict is exactly true. A null verdict (not yet checked)
    // and false both count as not verified.
    val verificada = aprobada == true
    // Rejection is judged by a non-empty reason, not by `aprobada`. A false verdict with an empty
    // reason therefore shows neither the red border nor the reason box.
    val rechazada = motivo.isNotEmpty()
    // Verified takes priority, so a slot that is both approved and has a reason gets a green
    // border, but the reason box below is still shown.
    val colorBorde = when {
        verificada -> VerdeOk
        rechazada  -> RojoMal
        else       -> Color.Transparent
    }

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, color = Crema,
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            if (verificada) {
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Filled.CheckCircle, "Verificada", tint = VerdeOk,
                    modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("Verificada", color = VerdeOk, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }
        Text(instruccion, color = TextoTenue, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))

        // The 160 dp box holds either the cropped photo or a camera placeholder icon. A verified
        // slot also gets a check badge in the top-right corner.
        Surface(
            color = SuperficieOscura,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            border = if (colorBorde != Color.Transparent)
                BorderStroke(2.dp, colorBorde) else null
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                // Coil's `AsyncImage` loads the photo straight from the content or file Uri, so it
                // shows gallery picks and camera captures alike.
                if (uri != null) {
                    AsyncImage(
                        model = uri, contentDescription = titulo,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp))
                    )
                } else {
                    Icon(Icons.Filled.CameraAlt, null, tint = TextoTenue,
                        modifier = Modifier.size(34.dp))
                }
                if (verificada) {
                    // Marca verde grande sobre la foto aprobada
                    Box(Modifier.fillMaxSize().padding(8.dp),
                        contentAlignment = Alignment.TopEnd) {
                        Icon(Icons.Filled.CheckCircle, null, tint = VerdeOk,
                            modifier = Modifier.size(28.dp))
                    }
                }
            }
        }

        // ── Motivo del rechazo ──
        if (rechazada) {
            Spacer(Modifier.height(8.dp))
            Surface(
                color = RojoMal.copy(alpha = 0.16f),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.ErrorOutline, null, tint = RojoMal,
                        modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Libi: $motivo", color = Crema,
                        fontSize = 12.sp)
                }
            }
        }

        // ── Botones — se ocultan si ya está aprobada ──
        if (!verificada) {
            // Once a photo exists, the camera button label changes to "Repetir", so the user can
            // retake a rejected or unchecked photo.
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onCamara, enabled = true, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)) {
                    Icon(Icons.Filled.PhotoCamera, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text(if (uri == null) "Cámara" else "Repetir", fontSize = 13.sp)
                }
                OutlinedButton(onClick = onGaleria, enabled = true, modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)) {
                    Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text("Galería", fontSize = 13.sp)
                }
            }
        }
    }
}

/** Pone la foto elegida o sacada en la ranura de [slot], sin veredicto; un uri nulo (selector cerrado) no cambia nada. */
internal fun asignar(
    slot: MutableState<Int>,
    uriFrente: MutableState<Uri?>, okFrente: MutableState<Boolean?>, motivoFrente: MutableState<String>,
    uriDorso: MutableState<Uri?>, okDorso: MutableState<Boolean?>, motivoDorso: MutableState<String>,
    uriSelfie: MutableState<Uri?>, okSelfie: MutableState<Boolean?>, motivoSelfie: MutableState<String>,
    motivoGeneral: MutableState<String>, uri: Uri?
) {
    // A null result (picker closed) returns early, so the slot keeps both its photo and its
    // verdict.
    if (uri == null) return
    // Index 0 maps to the front, 1 to the back, and anything else to the selfie.
    val (u, ok, motivo) = when (slot.value) {
        0 -> Triple(uriFrente, okFrente, motivoFrente)
        1 -> Triple(uriDorso, okDorso, motivoDorso)
        else -> Triple(uriSelfie, okSelfie, motivoSelfie)
    }
    // Clears the verdict and reason so the new photo shows as pending, and clears the general
    // reason, which may have been about the old photo.
    u.value = uri; ok.value = null; motivo.value = ""; motivoGeneral.value = ""
}

/** Abre la cámara sobre un archivo nuevo del caché, compartido por el FileProvider de R.xml.file_paths. */
internal fun abrirCamara(context: Context, camara: ActivityResultLauncher<Uri>, slot: MutableState<Int>,
                         uriCamara: MutableState<Uri?>, n: Int) {
    // Set before the launch so the `TakePicture` callback in `RegistroScreen` stores the result in
    // this slot.
    slot.value = n
    // Un nombre nuevo en cada toma, así la foto repetida no se confunde con la anterior.
    val archivo = File.createTempFile("foto_$n", ".jpg", context.cacheDir)
    // The authority is the package name plus ".fileprovider", and it must match the app's
    // FileProvider declaration; otherwise `getUriForFile` throws.
    uriCamara.value = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", archivo)
    // The camera writes into this same stored Uri, which the `TakePicture` callback later reads
    // back from `uriCamara`.
    camara.launch(uriCamara.value!!)
}

/**
 * Records the target slot, then opens the content picker limited to image MIME types.
 */
internal fun abrirGaleria(galeria: ActivityResultLauncher<String>, slot: MutableState<Int>, n: Int) {
    slot.value = n
    galeria.launch("image/*")
}

/**
 * Manda las tres fotos a Libi. Todas bien → paso 2 (la clave); si no, vuelve al paso 0 con el
 * motivo de cada foto rechazada. Cada selfie rechazada suma un intento.
 */
internal suspend fun validarIdentidad(
    context: Context, uriFrente: MutableState<Uri?>, uriDorso: MutableState<Uri?>, uriSelfie: MutableState<Uri?>,
    dni: MutableState<String>, okFrente: MutableState<Boolean?>, okDorso: MutableState<Boolean?>,
    okSelfie: MutableState<Boolean?>, motivoFrente: MutableState<String>, motivoDorso: MutableState<String>,
    motivoSelfie: MutableState<String>, motivoGeneral: MutableState<String>, intentosSelfie: MutableState<Int>,
    paso: MutableState<Int>, error: MutableState<String>
) {
    // The `!!` calls rely on the step-0 button, which starts this function only after all three
    // Uris are non-null. The photos are encoded one after another, each shrunk to at most 1100 px
    // a side.
    try {
        val r = FirebaseFunctions.getInstance().getHttpsCallable("validarIdentidad").call(hashMapOf(
            "dni" to dni.value,
            "frente" to uriABase64(context, uriFrente.value!!),
            "dorso" to uriABase64(context, uriDorso.value!!),
            "selfie" to uriABase64(context, uriSelfie.value!!),
            "intentosSelfie" to intentosSelfie.value
        )).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
        // Each photo's verdict is read from the nested map under its key. A missing or non-map
        // entry gives `ok` false and an empty reason.
        listOf(Triple("frente", okFrente, motivoFrente), Triple("dorso", okDorso, motivoDorso),
            Triple("selfie", okSelfie, motivoSelfie)).forEach { (clave, ok, motivo) ->
            val foto = r[clave] as? Map<*, *>
            ok.value = foto?.get("ok") == true
            motivo.value = foto?.get("motivo") as? String ?: ""
        }
        // Counts a selfie attempt whenever its verdict is not exactly true, which also includes a
        // missing selfie entry in the reply.
        if (okSelfie.value == false) intentosSelfie.value++
        motivoGeneral.value = r["motivoGeneral"] as? String ?: ""
        // The next step comes from the top-level `ok` flag in the reply, not from the three
        // per-photo verdicts.
        paso.value = if (r["ok"] == true) 2 else 0
    } catch (e: Exception) {
        Monitor.registrarFalloFuncion("validarIdentidad · RegistroScreen", e)
        error.value = "No pudimos validar tu identidad. Revisá tu conexión y probá de nuevo."
        paso.value = 0
    }
}

/** Crea la cuenta con la identidad ya validada, guarda la sesión y pasa a la huella (paso 3). */
internal suspend fun crearCuenta(context: Context, dni: MutableState<String>, clave: MutableState<String>,
                                 procesando: MutableState<Boolean>, paso: MutableState<Int>,
                                 @Suppress("UNUSED_PARAMETER") nav: NavController, error: MutableState<String>) {
    // Sends only the DNI and the password; the identity check is assumed to have been done by
    // `validarIdentidad` in step 1.
    try {
        val r = FirebaseFunctions.getInstance().getHttpsCallable("crearCuenta")
            .call(hashMapOf("dni" to dni.value, "clave" to clave.value)).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
        // On success, saves the session with the returned name (or an empty string if none came
        // back), registers the notification token, and only then moves to step 3.
        if (r["ok"] == true) {
            SesionLocal.guardar(context, dni.value, r["nombre"] as? String ?: "")
            Notificaciones.registrarToken(context)
            paso.value = 3
        } else {
            // Uses the server's reason when one is sent, otherwise a default message; `paso` stays
            // at 2 so the user can try again.
            error.value = r["motivo"] as? String ?: "No pudimos crear tu cuenta."
        }
    } catch (e: Exception) {
        Monitor.registrarFalloFuncion("crearCuenta · RegistroScreen", e)
        error.value = "Hubo un problema al crear tu cuenta. Revisá tu conexión y probá de nuevo."
    }
    // Runs after the success path, the refusal path and the exception path alike, so the overlay
    // is always removed once this function returns.
    procesando.value = false
}

/**
 * Records that biometric sign-in is enabled before going home.
 */
internal fun biometriaExitosa(context: Context, nav: NavController) {
    SesionLocal.activarBiometrico(context)
    irHome(nav)
}

// Si la huella falla o se cancela, se entra igual, sin activarla.
internal fun biometriaError(nav: NavController, @Suppress("UNUSED_PARAMETER") mensaje: String) = irHome(nav)

/**
 * Lee un Uri de imagen y devuelve su contenido redimensionado (lado máximo
 * [maxLado] px) y comprimido en JPEG, codificado en Base64 sin saltos de línea.
 */
internal suspend fun uriABase64(context: Context, uri: Uri, maxLado: Int = 1100): String =
    Base64.encodeToString(comprimirImagen(context, uri, maxLado), Base64.NO_WRAP)

/** The resize-and-JPEG step of [uriABase64]: the image's bytes, at most [maxLado] px a side. */
suspend fun comprimirImagen(context: Context, uri: Uri, maxLado: Int = 1100): ByteArray =
    withContext(Dispatchers.IO) {
        // The stream is closed right after decoding, before the image is scaled and compressed.
        val entrada = context.contentResolver.openInputStream(uri)
        val original = BitmapFactory.decodeStream(entrada)
        entrada?.close()
        // Sin stream o sin una imagen que se pueda leer: falla como cualquier otra lectura.
        if (original == null) throw IOException("No se pudo leer la imagen")
        // Takes the smaller of the two side ratios, capped at 1, so images are only ever shrunk.
        // For example, 4000×3000 with `maxLado` 1100 gives ratios 0.275 and 0.367, so the scale is
        // 0.275 and the result is 1100×825. An 800×600 image keeps its size.
        val escala = minOf(maxLado / original.width.toFloat(), maxLado / original.height.toFloat(), 1f)
        // The floor of 1 keeps very thin images valid: 5000×2 scales to 1100×0.44, which would
        // truncate to 0 and is raised to 1. `createScaledBitmap` rejects sizes of zero.
        val w = (original.width * escala).toInt().coerceAtLeast(1)
        val h = (original.height * escala).toInt().coerceAtLeast(1)
        val escalado = Bitmap.createScaledBitmap(original, w, h, true)
        val out = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 80, whatever the source format was, so the bytes sent are
        // always JPEG.
        escalado.compress(Bitmap.CompressFormat.JPEG, 80, out)
        out.toByteArray()
    }

/** Colores crema/dorado compartidos por los campos de texto. */
@Composable
fun camposColor(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Crema, unfocusedTextColor = Crema,
    focusedBorderColor = Dorado, unfocusedBorderColor = TextoTenue,
    focusedLabelColor = Dorado, unfocusedLabelColor = TextoTenue,
    cursorColor = Dorado
)
