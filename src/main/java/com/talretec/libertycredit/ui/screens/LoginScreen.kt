/*
 * Shows the sign-in screen and logs a client in with their DNI and password, or with a fingerprint
 * when that is enabled. Four remembered state values (dni, clave, cargando, error) drive the form,
 * the error text and a full-screen loading overlay. Tapping INGRESAR checks the input locally,
 * then calls the "loginCliente" Firebase callable function from a coroutine. On success it saves
 * the session, registers the notification token and goes home through irHome. The fingerprint path
 * skips the server call and goes straight to irHome once Biometria reports success.
 */
package com.talretec.libertycredit.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.Biometria
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.Notificaciones
import com.talretec.libertycredit.R
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun LoginScreen(nav: NavController) {
    // The context is used for session storage, the biometric prompt and notification token
    // registration.
    val ctx = LocalContext.current
    // This scope belongs to the composition, so a login call still running is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Only ever holds digits, because the field's onValueChange filters out everything else.
    var dni by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // True from the moment a valid tap starts the request until the callable returns or throws;
    // while true the overlay covers the form.
    var cargando by remember { mutableStateOf(false) }
    // An empty string means no message is shown; any other text appears under the password field.
    var error by remember { mutableStateOf("") }

    // Biometría: solo si el cliente la activó y el sensor está disponible.
    val hayBio = remember { SesionLocal.biometricoActivado(ctx) && Biometria.disponible(ctx) }

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition, so
    // the fingerprint prompt opens automatically only once per visit.
    LaunchedEffect(Unit) {
        if (hayBio) pedirHuella(ctx, nav)
    }

    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))
            Image(
                painterResource(R.drawable.logo_liberty),
                contentDescription = "Liberty Credit",
                modifier = Modifier.size(110.dp)
            )
            Spacer(Modifier.height(12.dp))
            Text("Ingresá a tu cuenta", color = Crema, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(32.dp))

            // The fingerprint button and the "or" hint appear only when hayBio is true; otherwise
            // the form starts right after the title.
            if (hayBio) {
                OutlinedButton(
                    onClick = { pedirHuella(ctx, nav) },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Dorado)
                ) { Text("👆  Entrar con huella", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(20.dp))
                Text("o ingresá con tu clave", color = TextoTenue, fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
            }

            // Typing or pasting "12.345.678" stores "12345678", since the filter drops the dots
            // even if the keyboard allows them.
            OutlinedTextField(
                value = dni,
                onValueChange = { dni = it.filter { c -> c.isDigit() } },
                label = { Text("Tu DNI") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = camposColor()
            )
            Spacer(Modifier.height(16.dp))
            // The password is stored exactly as typed, with no trimming or filtering.
            OutlinedTextField(
                value = clave,
                onValueChange = { clave = it },
                label = { Text("Tu clave") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = camposColor()
            )

            if (error.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(error, color = RojoMal, fontSize = 13.sp)
            }

            Spacer(Modifier.height(28.dp))
            // The checks run in order and stop at the first failure. A 6-digit DNI shows the DNI
            // message even if the password is empty. Any DNI of 7 or more digits passes this
            // check.
            Button(
                onClick = {
                    if (dni.length < 7) error = "Ingresá tu DNI."
                    else if (clave.isEmpty()) error = "Ingresá tu clave."
                    else {
                        // Clears any earlier message before the new attempt, so a stale error does
                        // not show under the overlay.
                        error = ""
                        cargando = true
                        scope.launch {
                            try {
                                // Sends the digits-only DNI and the raw password. await suspends
                                // until the task completes and throws if the call fails, which
                                // sends control to the catch block.
                                val res = FirebaseFunctions.getInstance()
                                    .getHttpsCallable("loginCliente")
                                    .call(hashMapOf("dni" to dni, "clave" to clave))
                                    .await()
                                @Suppress("UNCHECKED_CAST")
                                val r = (res.data as? Map<String, Any?>) ?: emptyMap()
                                cargando = false
                                // Only a real Boolean true counts as success; a missing key or a
                                // non-Boolean value is treated as a rejection.
                                if ((r["ok"] as? Boolean) == true) {
                                    // A missing or non-String nombre is saved as an empty string.
                                    SesionLocal.guardar(ctx, dni, r["nombre"] as? String ?: "")
                                    // The token is registered before leaving the screen, while ctx
                                    // is still valid for this composition.
                                    Notificaciones.registrarToken(ctx)
                                    irHome(nav)
                                } else {
                                    // Shows the server's motivo when it is a String, otherwise a
                                    // generic hint to check the details.
                                    error = r["motivo"] as? String ?: "No pudimos ingresar. Revisá tus datos."
                                }
                            } catch (e: Exception) {
                                // Resetting cargando here removes the overlay so the user can
                                // retry. The failure is logged with a label naming the function
                                // and this screen.
                                cargando = false
                                Monitor.registrarFalloFuncion("loginCliente · LoginScreen", e)
                                error = "Hubo un problema al ingresar. Revisá tu conexión y probá de nuevo."
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
            ) { Text("INGRESAR", fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }

            Spacer(Modifier.height(20.dp))
            // A plain navigate keeps login on the back stack, so Back from registration returns
            // here.
            TextButton(onClick = { nav.navigate("registro") }) {
                Text("¿No tenés cuenta? Creala acá", color = Dorado)
            }
        }

        // Declared after the Column inside the same Box, so it is drawn on top of the form at 92%
        // opacity.
        if (cargando) {
            Box(
                modifier = Modifier.fillMaxSize().background(FondoOscuro.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LogoLoader(size = 120.dp)
                    Spacer(Modifier.height(20.dp))
                    Text("Ingresando…", color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Both the password path and the fingerprint path here finish through this function.
 */
internal fun irHome(nav: NavController) {
    // Removing everything from "bienvenida" up, login or sign-up included, stops Back on home from
    // returning to these forms.
    nav.navigate("home") { popUpTo("bienvenida") { inclusive = true } }
}

/**
 * Shows the system prompt with this title and subtitle. Success goes straight home without calling
 * loginCliente. onError does nothing, so the user stays on the form and can use the password
 * instead.
 */
private fun pedirHuella(ctx: Context, nav: NavController) {
    Biometria.pedir(
        ctx,
        "Ingresá con tu huella",
        "Apoyá el dedo para entrar",
        onOk = { irHome(nav) },
        onError = {}
    )
}
