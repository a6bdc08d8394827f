/*
 * Runs the whole loan-request flow on one screen. Three one-shot server calls load the identity
 * status, whether a request is already pending, and the client's cap, minimum, monthly rate and
 * eligibility; until the first two answer, only a loader is shown. The composable then picks one
 * view in order: identity gate, success screen, pending-request notice, not-eligible notice, or
 * the two-step form (amount and term, then contract and acceptance). Several remembered
 * MutableState objects are passed by reference to the top-level helpers, which flip the spinner,
 * error, password-dialog and success flags from coroutines. Signing goes firmar → biometric prompt
 * or password dialog → enviar, which posts the signed contract.
 */
package com.talretec.libertycredit.ui.screens

import android.content.Context
import android.os.Build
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.Biometria
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.components.Libi
import com.talretec.libertycredit.ui.components.LibiEstado
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun SolicitarCreditoScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nombre = SesionLocal.nombre(context)
    // Falls back to "" so every server call below still sends a "dni" string even when the local
    // session has none.
    val dni = SesionLocal.dni(context) ?: ""

    // Estado de la identidad. Solo se puede pedir un crédito si está aprobada.
    var identidad by remember { mutableStateOf<String?>(null) }
    // identidad stays null until this call answers, and null keeps the loader up. A failure, or a
    // reply without "estado", maps to "sin_enviar", which lands on the identity gate with its
    // generic text, so a failed call never opens the form.
    LaunchedEffect(Unit) {
        identidad = try {
            val data = FirebaseFunctions.getInstance().getHttpsCallable("getEstadoVerificacion")
                .call(hashMapOf("dni" to dni)).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
            (data["estado"] as? String) ?: "sin_enviar"
        } catch (e: Exception) { Monitor.registrarFalloFuncion("getEstadoVerificacion · SolicitarCreditoScreen", e); "sin_enviar" }
    }

    // UN crédito a la vez: si ya tiene una solicitud pendiente, no puede pedir otra.
    var pendiente by remember { mutableStateOf<Boolean?>(null) }
    // Scans the returned list for any entry whose "estado" equals "pendiente"; entries that are
    // not maps count as not pending. A failure yields false, so a network error here does not
    // block the form.
    LaunchedEffect(Unit) {
        pendiente = try {
            val data = FirebaseFunctions.getInstance().getHttpsCallable("getMisSolicitudes")
                .call(hashMapOf("dni" to dni)).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
            val lista = data["solicitudes"] as? List<*> ?: emptyList<Any>()
            lista.any { (it as? Map<*, *>)?.get("estado") == "pendiente" }
        } catch (e: Exception) { Monitor.registrarFalloFuncion("getMisSolicitudes · SolicitarCreditoScreen", e); false }
    }

    // Tope del cliente: para un crédito de referencia a 36 cuotas.
    var tope by remember { mutableStateOf<Double?>(null) }
    // Holds the explanation shown under the cap; it is filled only after getTopeCliente succeeds
    // or fails.
    var topeMsg by remember { mutableStateOf("") }
    // Veredicto del servidor: ¿puede pedir otro crédito?
    var puedePedir by remember { mutableStateOf(true) }
    // 50,000 is used until the server replies, and also when the reply lacks "montoMinimo".
    var montoMinimo by remember { mutableStateOf(50_000.0) }
    var motivoTope by remember { mutableStateOf("") }
    // Monthly rate as a fraction: 0.15 means 15%. A server value replaces it only when it is
    // positive, so a zero or negative reply keeps 0.15.
    var tasaMensual by remember { mutableStateOf(0.15) } // lo confirma el servidor
    // Asks for the cap of a 36-installment reference loan. On success tope takes the server value
    // or 0.0. On failure tope becomes 0.0 and puedePedir stays true, so the form still opens.
    // Below, a cap of zero or less is treated as no cap in both the warning and the button check.
    LaunchedEffect(Unit) {
        try {
            val res = FirebaseFunctions.getInstance().getHttpsCallable("getTopeCliente")
                .call(hashMapOf("dni" to dni, "plazo" to 36)).await()
            val m = res.data as? Map<*, *> ?: emptyMap<Any, Any>()
            tope = (m["tope"] as? Number)?.toDouble() ?: 0.0
            puedePedir = (m["puedePedir"] as? Boolean) ?: true
            montoMinimo = (m["montoMinimo"] as? Number)?.toDouble() ?: 50_000.0
            motivoTope = (m["motivo"] as? String) ?: ""
            (m["tasaMensual"] as? Number)?.toDouble()?.let { if (it > 0) tasaMensual = it }
            val cumpl = (m["creditosLimpios"] as? Number)?.toInt() ?: 0
            val moraA = (m["moraActiva"] as? Boolean) ?: false
            val deuda = (m["deuda"] as? Number)?.toDouble() ?: 0.0
            // The first matching case wins: an active debt beats arrears, and arrears beat the
            // good-history text. For example, deuda 1000 with moraActiva true shows only the debt
            // message.
            topeMsg = when {
                deuda > 0.0 -> "Ya tenés un crédito en curso. Este es el margen que te queda disponible dentro de tu tope."
                moraA -> "Tenés cuotas en mora. Regularizá para poder pedir un nuevo crédito."
                cumpl > 0 -> "Por tu buen historial ($cumpl crédito(s) cumplido(s)), tu tope subió."
                else -> "Tu tope se calcula según tu ingreso declarado."
            }
        } catch (e: Exception) { tope = 0.0; topeMsg = "No se pudo calcular tu tope. Probá de nuevo." }
    }

    // Only changed by the "Revisar el contrato" button (0 → 1) and the back arrow (1 → 0).
    var paso by remember { mutableStateOf(0) } // 0 datos, 1 contrato
    var monto by remember { mutableStateOf("") }
    // A Float because Slider works on floats; cuotasNum rounds it to a whole installment count.
    var cuotas by remember { mutableStateOf(12f) }
    // These states are kept as MutableState objects as well as delegated vars, so the same holder
    // can be handed to firmar, enviar and firmarConClave, which write through .value from
    // callbacks and coroutines.
    val motivoState = remember { mutableStateOf("") }
    var motivo by motivoState
    val aceptoState = remember { mutableStateOf(false) }
    var acepto by aceptoState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val enviandoState = remember { mutableStateOf(false) }       // firmando/enviando → pantalla de carga
    var enviando by enviandoState
    val enviadoState = remember { mutableStateOf(false) }        // enviado OK → pantalla de éxito
    var enviado by enviadoState
    val pedirClaveState = remember { mutableStateOf(false) }     // sin biometría → confirmar con la clave
    var pedirClave by pedirClaveState
    val claveFirmaState = remember { mutableStateOf("") }
    var claveFirma by claveFirmaState

    // monto only ever holds digits, so parsing fails only when it is empty. That gives 0.0, which
    // keeps the estimate hidden and the button disabled.
    val montoNum = monto.toDoubleOrNull() ?: 0.0
    val cuotasNum = cuotas.roundToInt()
    val tasa = tasaMensual

    // Sistema francés: cuota fija redondeada; la última cuota cancela el saldo restante.
    var valorCuota = 0.0
    var ultimaCuota = 0.0
    var total = 0.0
    if (cuotasNum > 0 && montoNum > 0.0) {
        // Zero rate is handled apart because the annuity denominator 1 - (1 + 0)^-n would be zero;
        // the amount is then split evenly.
        val cuotaFija = if (tasa == 0.0) round(montoNum / cuotasNum)
            else round(tasa * montoNum / (1 - (1 + tasa).pow(-cuotasNum)))
        var saldo = montoNum
        var sumaCuotas = 0.0
        var ultima = cuotaFija
        // Each month, interest is charged on the remaining balance and the fixed installment minus
        // that interest amortizes principal. Rounding each step to whole units makes the balance
        // drift, so the last month amortizes exactly what is left and absorbs the difference.
        for (k in 1..cuotasNum) {
            val interes = round(tasa * saldo)
            var amort = round(cuotaFija - interes)
            if (k == cuotasNum) amort = saldo
            saldo = round(saldo - amort)
            // Clamps any negative remainder left by rounding so later interest is never computed
            // on a negative balance.
            if (saldo < 0.0) saldo = 0.0
            val cuotaK = round(amort + interes)
            sumaCuotas += cuotaK
            if (k == cuotasNum) ultima = cuotaK
        }
        valorCuota = cuotaFija
        ultimaCuota = ultima
        total = sumaCuotas
    }
    val intereses = total - montoNum

    // The contract text is rebuilt only when one of these keys changes. The rate is passed as a
    // whole percent: 0.15 becomes 15, and 0.125 becomes 13 because roundToInt rounds half up.
    val contrato = remember(montoNum, cuotasNum, nombre, dni, valorCuota, total, tasa) {
        construirContrato(nombre, dni, montoNum, cuotasNum, valorCuota, total,
            (tasa * 100).roundToInt())
    }
    // Computed once per entry to the screen and sent as "dispositivo" with the request.
    val dispositivo = remember { Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE }

    // Children of this Box stack, and later ones are drawn above earlier ones, which is why the
    // sending overlay comes last.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro))),
        contentAlignment = Alignment.TopStart
    ) {
        // Esperando el estado de identidad y de solicitudes → carga.
        if (identidad == null || pendiente == null) {
            // return@Box skips every branch below, the sending overlay included, until both
            // identity and pending status are known.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LogoLoader(size = 120.dp) }
            return@Box
        }
        // Documentación sin aprobar → no se puede pedir crédito.
        if (identidad != "aprobada") {
            // Reached for any status other than "aprobada". The text varies for "pendiente" and
            // "rechazada", with a generic text for the rest, and the button always goes to the
            // "verificacion" route.
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Filled.WarningAmber, null, Modifier.size(64.dp), tint = Dorado)
                Spacer(Modifier.height(16.dp))
                Text("Primero verificá tu documentación", color = Crema, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(
                    when (identidad) {
                        "pendiente" -> "Tu documentación está en revisión. Cuando la financiera la apruebe vas a poder pedir tu crédito. Te avisamos por notificación."
                        "rechazada" -> "Tu documentación fue rechazada. Revisala y volvé a enviarla para poder pedir un crédito."
                        else -> "Para pedir un crédito necesitás verificar tu identidad y tu situación. Cargá tu documentación; la financiera la revisa."
                    },
                    color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(28.dp))
                Button(
                    onClick = { nav.navigate("verificacion") },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text(if (identidad == "pendiente") "Ver estado" else "Cargar documentación", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
            return@Box
        }

        // Firma sin biometría → pedir la clave de la cuenta para confirmar.
        if (pedirClave) {
            // The dialog is drawn on top of the form without returning, so the form stays behind
            // it. Dismissing is ignored while enviando is true, and dismissing also clears the
            // typed password.
            AlertDialog(
                onDismissRequest = { if (!enviando) { pedirClave = false; claveFirma = "" } },
                title = { Text("Confirmar la firma", color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                text = {
                    Column {
                        Text("Tu teléfono no tiene huella ni PIN configurado. Para firmar el contrato, confirmá con la clave de tu cuenta.",
                            fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = claveFirma, onValueChange = ActualizarClaveFirma(claveFirmaState),
                            label = { Text("Clave de tu cuenta") }, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !enviando,
                        onClick = FirmarConClaveAction(scope, claveFirmaState, errorState, enviandoState, dni, pedirClaveState, nombre,
                                montoNum, cuotasNum, contrato, dispositivo, motivoState, enviadoState)
                    ) { Text("Firmar", color = Dorado) }
                },
                dismissButton = {
                    TextButton(enabled = !enviando, onClick = ReiniciarClaveAction(pedirClaveState, claveFirmaState)) { Text("Cancelar", color = TextoTenue) }
                }
            )
        }

        // Solicitud enviada → pantalla de éxito.
        if (enviado) {
            // Shown once enviar reports ok; the return keeps the form and the overlay from being
            // drawn behind it.
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
            ) {
                Libi(estado = LibiEstado.HABLANDO, tamano = 120.dp)
                Spacer(Modifier.height(20.dp))
                Text("¡Listo! Recibimos tu solicitud", color = Crema, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text("Firmaste y enviaste tu solicitud. La financiera la revisa entre 6 y 24 horas y te va a contactar.",
                    color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                Button(
                    onClick = { nav.navigate("home", NavigateHomeOptions) },
                    modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                ) { Text("Volver al inicio", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
            return@Box
        }
        // The whole body scrolls, so the form and contract fit on small screens.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // In the contract step the arrow returns to step 0 and keeps the amount, term and
                // reason already entered; in step 0 it leaves the screen.
                IconButton(onClick = { if (paso == 1) paso = 0 else nav.popBackStack() }) {
                    Icon(Icons.Filled.ArrowBack, null, tint = Dorado)
                }
                Text(if (paso == 0) "Solicitar un crédito" else "Contrato", color = Crema,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // Checked before eligibility, so an open request shows this notice even when the
            // server would also refuse a new loan.
            if (pendiente == true) {
                // Ya tiene una solicitud pendiente → no se puede pedir otra.
                Column(
                    modifier = Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(20.dp))
                    Icon(Icons.Filled.HourglassBottom, null, Modifier.size(60.dp), tint = Dorado)
                    Spacer(Modifier.height(16.dp))
                    Text("Tu solicitud está en revisión", color = Crema, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                    Text("Ya enviaste una solicitud de crédito y la financiera la está revisando. Te vamos a avisar por notificación cuando esté resuelta. Mientras tanto no podés pedir otra.",
                        color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = { nav.navigate("home", NavigateHomeOptions) },
                        modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                    ) { Text("Volver al inicio", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                }
            } else if (tope != null && !puedePedir) {
                // El servidor no habilita un nuevo crédito; con cuotas vencidas se ofrece pagarlas.
                val esMora = motivoTope.contains("vencida", ignoreCase = true)
                // esMora is true when the server's reason text contains "vencida" in any case. It
                // only changes the icon tint and the button, which then goes to
                // "misCreditos/pagar" instead of home. This branch needs tope != null, so it
                // appears only after getTopeCliente has answered.
                Column(
                    modifier = Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(20.dp))
                    Icon(Icons.Filled.WarningAmber, null, Modifier.size(60.dp),
                        tint = if (esMora) RojoMal else Dorado)
                    Spacer(Modifier.height(16.dp))
                    Text("Por ahora no podés pedir otro crédito", color = Crema, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (motivoTope.isNotBlank()) motivoTope
                        else "En este momento no podés solicitar otro crédito. Seguí pagando tus cuotas al día para habilitarte.",
                        color = TextoTenue, fontSize = 14.sp, textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = {
                            if (esMora) nav.navigate("misCreditos/pagar")
                            else nav.navigate("home", NavigateHomeOptions)
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                    ) { Text(if (esMora) "Pagar cuotas vencidas" else "Volver al inicio", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                }
            } else {
            Column(modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                if (paso == 0) {
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                        color = Dorado.copy(alpha = 0.12f), border = BorderStroke(1.dp, Dorado.copy(alpha = 0.5f))) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // tope is null only while getTopeCliente is still running; after a
                            // failure it is 0.0 and shows as that amount with the retry message.
                            if (tope == null) {
                                Text("Calculando tu tope…", color = TextoTenue, fontSize = 13.sp)
                            } else {
                                Text("Tu tope máximo", color = Dorado, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(4.dp))
                                Text(pesos(tope ?: 0.0), color = Crema, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                if (topeMsg.isNotEmpty()) { Spacer(Modifier.height(4.dp)); Text(topeMsg, color = TextoTenue, fontSize = 12.sp) }
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text("¿Cuánto necesitás?", color = TextoClaro, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // Non-digits are dropped on every change, so a pasted "1.500,00" is stored as
                    // "150000".
                    OutlinedTextField(
                        value = monto,
                        onValueChange = { nuevo -> monto = nuevo.filter { ch -> ch.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Monto") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true, colors = camposColor()
                    )

                    Spacer(Modifier.height(22.dp))
                    Text("¿En cuántas cuotas? — $cuotasNum", color = TextoClaro, fontSize = 14.sp)
                    // Thirty-four steps between 1 and 36 give 36 stops, one per whole installment
                    // count.
                    Slider(
                        value = cuotas, onValueChange = { cuotas = it }, valueRange = 1f..36f, steps = 34,
                        colors = SliderDefaults.colors(thumbColor = Dorado, activeTrackColor = Dorado, inactiveTrackColor = SuperficieOscura)
                    )

                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = motivo, onValueChange = { motivo = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Motivo") },
                        singleLine = true, colors = camposColor()
                    )

                    // The warning needs both amounts positive, so a cap of 0 (failed load or
                    // server zero) never triggers it.
                    val topeVal = tope ?: 0.0
                    val superaTope = montoNum > 0.0 && topeVal > 0.0 && montoNum > topeVal
                    if (superaTope) {
                        Spacer(Modifier.height(10.dp))
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                            color = RojoMal.copy(alpha = 0.15f)) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.WarningAmber, null, Modifier.size(20.dp), tint = RojoMal)
                                Spacer(Modifier.width(8.dp))
                                Text("El monto supera tu tope de ${pesos(topeVal)}. Bajá el monto para continuar.",
                                    color = RojoMal, fontSize = 13.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(22.dp))

                    // Estimación de devolución (general; la financiera confirma).
                    if (montoNum >= montoMinimo && !superaTope) {
                        Spacer(Modifier.height(22.dp))
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = SuperficieOscura) {
                            Column(modifier = Modifier.padding(18.dp)) {
                                Text("Estimación", color = Dorado, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(10.dp))
                                FilaEstim("Pedís", pesos(montoNum))
                                FilaEstim("Cuotas", cuotasNum.toString())
                                FilaEstim("Monto de cada cuota", pesos(valorCuota))
                                FilaEstim("Total a devolver", pesos(total))
                                // The extra note appears only when the last installment differs
                                // from the fixed one, as in the example above: 43797 against
                                // 43798.
                                if (ultimaCuota != valorCuota && ultimaCuota > 0) {
                                    Spacer(Modifier.height(4.dp))
                                    Text("La última cuota es de ${pesos(ultimaCuota)} por el ajuste final de la financiación.",
                                        color = TextoTenue, fontSize = 11.sp)
                                }
                                Spacer(Modifier.height(8.dp))
                                Text("Calculado con la tasa del ${(tasaMensual * 100).roundToInt()}% mensual (sistema francés). La financiera confirma el monto final al aprobar.",
                                    color = TextoTenue, fontSize = 11.sp)
                            }
                        }
                    }

                    if (error.isNotEmpty()) { Spacer(Modifier.height(14.dp)); Text(error, color = RojoMal, fontSize = 13.sp) }
                    Spacer(Modifier.height(24.dp))
                    // onClick repeats the enabled check (minimum first, then cap), so the error
                    // texts cover the same limits the button already enforces. A valid amount
                    // clears the error and moves to the contract step.
                    Button(
                        onClick = {
                            val t = tope ?: 0.0
                            when {
                                montoNum < montoMinimo ->
                                    error = "El monto mínimo es ${pesos(montoMinimo)}."
                                t > 0 && montoNum > t ->
                                    error = "El monto supera tu tope de ${pesos(t)}."
                                else -> { error = ""; paso = 1 }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = montoNum >= montoMinimo && (tope ?: 0.0).let { it <= 0.0 || montoNum <= it },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                    ) { Text("Revisar el contrato", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                    Spacer(Modifier.height(30.dp))
                } else {
                    // Contrato + firma: no se avanza sin aceptar.
                    Text("Leé el contrato y firmalo para enviar tu solicitud", color = TextoClaro, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // The contract box has a fixed height and its own scroll nested inside the
                    // page scroll.
                    Surface(modifier = Modifier.fillMaxWidth().height(320.dp), shape = RoundedCornerShape(16.dp), color = SuperficieOscura) {
                        Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                            Text(contrato, color = TextoClaro, fontSize = 13.sp, lineHeight = 19.sp)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        // Acceptance is reset only when the screen is recreated; going back to
                        // step 0 and returning keeps the tick.
                        Checkbox(
                            checked = acepto, onCheckedChange = { acepto = it },
                            colors = CheckboxDefaults.colors(checkedColor = Dorado, uncheckedColor = TextoTenue, checkmarkColor = OlivaOscuro)
                        )
                        Text("Leí y acepto las condiciones del contrato", color = Crema, fontSize = 13.sp)
                    }
                    if (error.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(error, color = RojoMal, fontSize = 13.sp) }
                    Spacer(Modifier.height(18.dp))
                    // Enabled only when the box is ticked; firmar checks acepto again before
                    // signing.
                    Button(
                        onClick = { firmar(context, aceptoState, errorState, scope, enviandoState, dni, nombre, montoNum, cuotasNum, contrato, dispositivo, motivoState,
                            enviadoState, pedirClaveState) },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = acepto,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
                    ) { Text("Firmar y enviar solicitud", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                    Spacer(Modifier.height(30.dp))
                }
            }
            }
        }

        // Capa de carga encima mientras se envía la solicitud.
        if (enviando) {
            // Drawn last so it covers the form and the password dialog area while enviando is
            // true; the near-opaque background hides the content behind it.
            Box(
                modifier = Modifier.fillMaxSize().background(FondoOscuro.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    LogoLoader(size = 120.dp)
                    Spacer(Modifier.height(20.dp))
                    Text("Enviando tu solicitud…", color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Sends the signed request. metodoFirma records how the signature was confirmed: the string from
 * the biometric callback, or "clave".
 */
private fun enviar(
    scope: CoroutineScope, error: MutableState<String>, enviando: MutableState<Boolean>,
    dni: String, nombre: String, montoNum: Double, cuotasNum: Int, contrato: String,
    dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>, metodoFirma: String
) {
    // Clears any earlier error and raises the overlay before the call starts.
    error.value = ""
    enviando.value = true
    // Runs in the screen's composition scope, so the call is tied to the screen's lifetime.
    scope.launch {
        try {
            // "aceptoContrato" is always sent as true: this function is only reached after the
            // checkbox check in firmar. "firmadoEnCliente" is the device clock in epoch
            // milliseconds.
            val datos = hashMapOf(
                "dni" to dni,
                "nombre" to nombre,
                "monto" to montoNum,
                "cuotas" to cuotasNum,
                "motivo" to motivo.value,
                "aceptoContrato" to true,
                "contrato" to contrato,
                "metodoFirma" to metodoFirma,
                "dispositivo" to dispositivo,
                "firmadoEnCliente" to System.currentTimeMillis()
            )
            val res = FirebaseFunctions.getInstance()
                .getHttpsCallable("solicitarCredito")
                .call(datos)
                .await()
            // A reply that is not a map becomes empty, so r["ok"] is null and the generic failure
            // message is shown.
            @Suppress("UNCHECKED_CAST")
            val r = res.data as? Map<String, Any?> ?: emptyMap()
            // The overlay is lowered before branching, so it disappears on both success and
            // refusal.
            enviando.value = false
            if (r["ok"] == true) enviado.value = true
            else error.value = "No se pudo enviar la solicitud. Probá de nuevo."
        } catch (e: Exception) {
            enviando.value = false
            // Shows the exception message, or a fixed text when it has none.
            error.value = "No se pudo enviar: ${e.message ?: "error desconocido"}"
        }
    }
}

/**
 * Confirms the signature with the account password by calling "loginCliente" with the dni and the
 * typed password. Only an explicit ok == true in the reply continues to enviar with method
 * "clave".
 */
internal fun firmarConClave(
    scope: CoroutineScope,
    claveFirma: MutableState<String>, error: MutableState<String>, enviando: MutableState<Boolean>,
    dni: String, pedirClave: MutableState<Boolean>, nombre: String, montoNum: Double, cuotasNum: Int,
    contrato: String, dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>
) {
    // An empty password stops here with a message and makes no call.
    if (claveFirma.value.isEmpty()) { error.value = "Ingresá tu clave para firmar."; return }
    error.value = ""
    enviando.value = true
    scope.launch {
        try {
            val d = hashMapOf("dni" to dni, "clave" to claveFirma.value)
            val task = FirebaseFunctions.getInstance().getHttpsCallable("loginCliente").call(d).await()
            @Suppress("UNCHECKED_CAST")
            val r = task.data as? Map<String, Any?> ?: emptyMap()
            // The overlay is lowered here and, on success, raised again at once by enviar.
            enviando.value = false
            if (r["ok"] == true) {
                // The dialog is closed and the password cleared before sending, so neither
                // outlives a successful check.
                pedirClave.value = false
                claveFirma.value = ""
                enviar(scope, error, enviando, dni, nombre, montoNum, cuotasNum, contrato, dispositivo, motivo, enviado, "clave")
            } else {
                // Any reply without ok == true is reported as a wrong password and leaves the
                // dialog open for another try.
                error.value = "La clave no es correcta."
            }
        } catch (e: Exception) {
            // A thrown call (network or server error) is reported as a connection problem, not a
            // wrong password.
            enviando.value = false
            error.value = "No se pudo verificar la clave. Revisá tu conexión."
        }
    }
}

/**
 * Entry point of the "Firmar y enviar solicitud" button: it checks acceptance, then chooses
 * between the biometric prompt and the password dialog.
 */
private fun firmar(
    context: Context, acepto: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope,
    enviando: MutableState<Boolean>, dni: String, nombre: String, montoNum: Double, cuotasNum: Int,
    contrato: String, dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>,
    pedirClave: MutableState<Boolean>
) {
    if (!acepto.value) {
        error.value = "Tenés que leer y aceptar el contrato para continuar."
        return
    }
    error.value = ""
    val titulo = "Firmá tu solicitud"
    val mensaje = "Confirmá tu identidad para firmar el contrato"
    // When the device can sign biometrically, the success callback forwards the method string it
    // receives to enviar as metodoFirma. The failure callback opens the password dialog only for
    // "sin_metodo"; any other failure just shows an error.
    if (Biometria.disponibleFirma(context)) {
        Biometria.pedirFirma(context, titulo, mensaje,
            { metodo ->
                enviar(scope, error, enviando, dni, nombre, montoNum, cuotasNum, contrato, dispositivo,
                    motivo, enviado, metodo)
            },
            // "sin_metodo": no hay firma biométrica disponible, se pide la clave
            { msg -> if (msg == "sin_metodo") pedirClave.value = true else error.value = "No se pudo firmar. Probá de nuevo." }
        )
    } else {
        // No biometric signing available: goes straight to the password dialog.
        pedirClave.value = true
    }
}
/**
 * One label/value row; weight(1f) lets the label take the spare width, so all values line up at
 * the right edge.
 */
@Composable
private fun FilaEstim(titulo: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(titulo, Modifier.weight(1f), color = TextoTenue, fontSize = 13.sp)
        Text(valor, color = Crema, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Builds the contract text from the figures on screen. It is shown in the contract step and sent
 * verbatim as "contrato", so the text the client read is the one submitted.
 */
private fun construirContrato(
    nombre: String, dni: String, monto: Double, cuotas: Int,
    valorCuota: Double, total: Double, tasaPct: Int
): String {
    // A blank name is replaced by a generic party so the opening sentence stays readable.
    val nom = if (nombre.isNotBlank()) nombre else "El cliente"
    return buildString {
        append("CONTRATO DE PRÉSTAMO PERSONAL").append('\n')
        append("Liberty Credit").append('\n').append('\n')
        append("Entre Liberty Credit (la financiera) y $nom (DNI $dni), ")
        append("el cliente solicita un préstamo personal en las siguientes condiciones:").append('\n').append('\n')
        append("• Monto solicitado: ${pesos(monto)}").append('\n')
        append("• Cantidad de cuotas: $cuotas").append('\n')
        // tasaPct is already a whole percent, so a fraction rate never reaches the text.
        append("• Tasa: $tasaPct% mensual (sistema francés sobre saldo).").append('\n')
        append("• Monto de cada cuota: ${pesos(valorCuota)}").append('\n')
        append("• Total a devolver: ${pesos(total)}").append('\n')
        // The remaining clauses are fixed text that does not depend on the amounts.
        append("• Las cuotas vencen cada 30 días desde el otorgamiento.").append('\n').append('\n')
        append("MORA: el atraso en el pago genera un punitorio del 1% diario sobre el valor de la cuota. ")
        append("Pasados los 60 días de atraso sin pago, la financiera podrá iniciar el proceso de cobro judicial.").append('\n').append('\n')
        append("REFINANCIACIÓN: ante atrasos, el cliente podrá solicitar refinanciar luego de 30 días, hasta 36 cuotas.").append('\n').append('\n')
        append("CANCELACIÓN ANTICIPADA: el cliente puede adelantar o cancelar cuotas, reduciendo los intereses a pagar.").append('\n').append('\n')
        append("La financiera confirma el monto y las condiciones finales al aprobar la solicitud.").append('\n').append('\n')
        append("Al firmar con su huella, el cliente declara haber leído, comprendido y aceptado estas condiciones.").append('\n')
    }
}
