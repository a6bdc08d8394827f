package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private fun getIdentidad(state: MutableState<String>): String = state.value
private fun setIdentidad(state: MutableState<String>, value: String) { state.value = value }
private fun getSolicitudPendiente(state: MutableState<Boolean?>): Boolean? = state.value
private fun setSolicitudPendiente(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }
private fun getTope(state: MutableState<Double?>): Double? = state.value
private fun setTope(state: MutableState<Double?>, value: Double?) { state.value = value }
private fun getTopeMsg(state: MutableState<String>): String = state.value
private fun setTopeMsg(state: MutableState<String>, value: String) { state.value = value }
private fun getPuedePedir(state: MutableState<Boolean>): Boolean = state.value
private fun setPuedePedir(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getMotivoTope(state: MutableState<String>): String = state.value
private fun setMotivoTope(state: MutableState<String>, value: String) { state.value = value }
private fun getMontoMinimo(state: MutableState<Double>): Double = state.value
private fun setMontoMinimo(state: MutableState<Double>, value: Double) { state.value = value }
private fun getTasaMensual(state: MutableState<Double>): Double = state.value
private fun setTasaMensual(state: MutableState<Double>, value: Double) { state.value = value }
private fun getPaso(state: MutableState<Int>): Int = state.value
private fun setPaso(state: MutableState<Int>, value: Int) { state.value = value }
private fun getMonto(state: MutableState<String>): String = state.value
private fun setMonto(state: MutableState<String>, value: String) { state.value = value }
private fun getCuotas(state: MutableState<Float>): Float = state.value
private fun setCuotas(state: MutableState<Float>, value: Float) { state.value = value }
private fun getMotivo(state: MutableState<String>): String = state.value
private fun setMotivo(state: MutableState<String>, value: String) { state.value = value }
private fun getAcepto(state: MutableState<Boolean>): Boolean = state.value
private fun setAcepto(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getError(state: MutableState<String>): String = state.value
private fun setError(state: MutableState<String>, value: String) { state.value = value }
private fun getEnviando(state: MutableState<Boolean>): Boolean = state.value
private fun setEnviando(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getEnviado(state: MutableState<Boolean>): Boolean = state.value
private fun setEnviado(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPedirClave(state: MutableState<Boolean>): Boolean = state.value
private fun setPedirClave(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getClaveFirma(state: MutableState<String>): String = state.value
private fun setClaveFirma(state: MutableState<String>, value: String) { state.value = value }


private fun enviar(
    scope: kotlinx.coroutines.CoroutineScope, error: MutableState<String>, enviando: MutableState<Boolean>,
    dni: String, nombre: String, montoNum: Double, cuotasNum: Int, contrato: String,
    dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>, metodoFirma: String
) {
    setError(error, "")
    setEnviando(enviando, true)
    scope.launch {
        try {
            val datos = hashMapOf(
                "dni" to dni,
                "nombre" to nombre,
                "monto" to montoNum,
                "cuotas" to cuotasNum,
                "motivo" to getMotivo(motivo),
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
            @Suppress("UNCHECKED_CAST")
            val r = res.data as? Map<String, Any?> ?: emptyMap()
            setEnviando(enviando, false)
            if (r["ok"] == true) setEnviado(enviado, true)
            else setError(error, "No se pudo enviar la solicitud. Probá de nuevo.")
        } catch (e: Exception) {
            setEnviando(enviando, false)
            setError(error, "No se pudo enviar: ${e.message ?: "error desconocido"}")
        }
    }
}

private fun firmarConClave(
    scope: kotlinx.coroutines.CoroutineScope,
    claveFirma: MutableState<String>, error: MutableState<String>, enviando: MutableState<Boolean>,
    dni: String, pedirClave: MutableState<Boolean>, nombre: String, montoNum: Double, cuotasNum: Int,
    contrato: String, dispositivo: String, motivo: MutableState<String>, enviado: MutableState<Boolean>
) {
    if (getClaveFirma(claveFirma).isEmpty()) { setError(error, "Ingresá tu clave para firmar."); return }
    setError(error, "")
    setEnviando(enviando, true)
    scope.launch {
        try {
            val d = hashMapOf("dni" to dni, "clave" to getClaveFirma(claveFirma))
            val task = FirebaseFunctions.getInstance().getHttpsCallable("loginCliente").call(d).await()
            @Suppress("UNCHECKED_CAST")
            val r = task.data as? Map<String, Any?> ?: emptyMap()
            setEnviando(enviando, false)
            if (r["ok"] == true) {
                setPedirClave(pedirClave, false)
                setClaveFirma(claveFirma, "")
                enviar(scope, error, enviando, dni, nombre, montoNum, cuotasNum, contrato, dispositivo, motivo, enviado, "clave")
            } else {
                setError(error, "La clave no es correcta.")
            }
        } catch (e: Exception) {
            setEnviando(enviando, false)
            setError(error, "No se pudo verificar la clave. Revisá tu conexión.")
        }
    }
}
