package com.talretec.libertycredit.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.libertycredit.Biometria
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.theme.crema
import com.talretec.libertycredit.ui.theme.textoTenue
import kotlinx.coroutines.CoroutineScope

private fun firmar(
    context: Context, acepto: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope,
    enviando: MutableState<Boolean>, dni: String, nombre: String, montoNum: Double, cuotasNum: Int,
    contrato: String, dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>,
    pedirClave: MutableState<Boolean>
) {
    // Acceptance is checked before any prompt, so an unaccepted contract never reaches signing or
    // sending.
    if (!acepto.value) {
        error.value = "Tenés que leer y aceptar el contrato para continuar."
        return
    }
    // Clears any earlier message so a stale error is not shown while the new attempt runs.
    error.value = ""
    val titulo = "Firmá tu solicitud"
    val mensaje = "Confirmá tu identidad para firmar el contrato"
    // When biometric signing is unavailable, signing falls back to the password prompt instead of
    // failing.
    if (Biometria.disponibleFirma(context)) {
        // The success callback passes the method reported by the prompt straight to enviar, which
        // sends the request.
        Biometria.pedirFirma(context, titulo, mensaje,
            { metodo ->
                enviar(scope, error, enviando, dni, nombre, montoNum, cuotasNum, contrato, dispositivo,
                    motivo, enviado, metodo)
            },
            // "sin_metodo": no hay firma biométrica disponible, se pide la clave
            { msg -> if (msg == "sin_metodo") pedirClave.value = true else error.value = "No se pudo firmar. Probá de nuevo." }
        )
    } else {
        pedirClave.value = true
    }
}
@Composable
private fun FilaEstim(titulo: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The weight lets the title take the leftover width, keeping each value at its natural
        // width on the right.
        Text(titulo, Modifier.weight(1f), color = textoTenue, fontSize = 13.sp)
        Text(valor, color = crema, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Only formats text. Instalment, total and rate come from the caller and are not recomputed here,
 * so they must already agree.
 */
private fun construirContrato(
    nombre: String, dni: String, monto: Double, cuotas: Int,
    valorCuota: Double, total: Double, tasaPct: Int
): String {
    // A blank name falls back to a generic party so the opening sentence still reads correctly.
    // The DNI is inserted unchecked.
    val nom = if (nombre.isNotBlank()) nombre else "El cliente"
    return buildString {
        append("CONTRATO DE PRÉSTAMO PERSONAL").append('\n')
        append("Liberty Credit").append('\n').append('\n')
        append("Entre Liberty Credit (la financiera) y $nom (DNI $dni), ")
        append("el cliente solicita un préstamo personal en las siguientes condiciones:").append('\n').append('\n')
        append("• Monto solicitado: ${pesos(monto)}").append('\n')
        append("• Cantidad de cuotas: $cuotas").append('\n')
        append("• Tasa: $tasaPct% mensual (sistema francés sobre saldo).").append('\n')
        append("• Monto de cada cuota: ${pesos(valorCuota)}").append('\n')
        append("• Total a devolver: ${pesos(total)}").append('\n')
        append("• Las cuotas vencen cada 30 días desde el otorgamiento.").append('\n').append('\n')
        append("MORA: el atraso en el pago genera un punitorio del 1% diario sobre el valor de la cuota. ")
        append("Pasados los 60 días de atraso sin pago, la financiera podrá iniciar el proceso de cobro judicial.").append('\n').append('\n')
        append("REFINANCIACIÓN: ante atrasos, el cliente podrá solicitar refinanciar luego de 30 días, hasta 36 cuotas.").append('\n').append('\n')
        append("CANCELACIÓN ANTICIPADA: el cliente puede adelantar o cancelar cuotas, reduciendo los intereses a pagar.").append('\n').append('\n')
        append("La financiera confirma el monto y las condiciones finales al aprobar la solicitud.").append('\n').append('\n')
        append("Al firmar con su huella, el cliente declara haber leído, comprendido y aceptado estas condiciones.").append('\n')
    }
}
