/*
 * Checks what Monitor writes to Backend's "errores" collection. The first test makes a client
 * record unreadable so login fails, then checks the logged type, message, origin and stack trace.
 * It then fires lost and available network callbacks to get loss and recovery entries. The second
 * test checks that cancellation-like exceptions are dropped. It also checks that network failures
 * become "sin internet" messages tagged with the saved user's name and DNI.
 */
package com.talretec.libertycredit

import android.net.ConnectivityManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import backend.Backend
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MonitorTest : PruebaApp() {
    private fun errores() = Backend.coleccion("errores")

    @Test fun falloDeFuncionYCambiosDeRedVanAErrores() {
        abrir(sesion = false)
        tocar("Ingresar")
        @Suppress("UNCHECKED_CAST")
        (Backend.clientes as MutableMap<String, Any?>)["30123456"] = "roto" // el backend falla al leerlo
        compose.onNodeWithText("Tu DNI").performTextInput("30123456")
        compose.onNodeWithText("Tu clave").performTextInput("1234")
        tocar("INGRESAR")
        ver("Hubo un problema al ingresar. Revisá tu conexión y probá de nuevo.")
        val e = errores().single()
        assertEquals(listOf("caida", "Falló la función 'loginCliente · LoginScreen'", "app"), listOf(e["tipo"], e["mensaje"], e["origen"]))
        // "\tat " starts stack trace lines, so this kind of failure carries a full trace in its
        // detail.
        assertTrue(e["detalle"].toString().let { it.startsWith("Error: ClassCastException: ") && "\tat " in it })
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val red = ShadowNetwork.newInstance(1)
        // Calls every registered callback, simulating network 1 being lost and then coming back.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(red); it.onAvailable(red) }
        assertTrue(errores().any { it["tipo"] == "caida" && it["mensaje"] == "Se perdió la conexión en el celular" })
        assertTrue(errores().any { it["tipo"] == "recuperacion" && it["mensaje"] == "Volvió la conexión en el celular" })
    }

    @Test fun cancelacionesNoSeRegistranYSinInternetSeAvisaAsi() {
        // This exception and the two cancellation messages that follow must all leave no entry.
        Monitor.registrarFalloFuncion("f · A", CancellationException("x"))
        Monitor.registrarFalloFuncion("f · A", RuntimeException("Job was cancelled"))
        Monitor.registrarFalloFuncion("f · A", IllegalStateException("The coroutine scope left the composition"))
        assertTrue(errores().isEmpty())
        // Saved so that the following entries carry the user label checked below.
        SesionLocal.guardar(ctx, "30123456", "Ana María López")
        Monitor.registrarFalloFuncion("f · A", UnknownHostException("Unable to resolve host \"x\""))
        Monitor.registrarFalloFuncion("g · B", SocketTimeoutException())
        val (a, b) = errores()
        assertEquals("Sin internet en el celular (al usar 'f · A')", a["mensaje"])
        // A host resolution failure is logged without a stack trace; a timeout's detail ends with
        // just its type name.
        assertFalse(a["detalle"].toString().contains("\tat "))
        assertEquals("Ana María López (DNI 30123456)", a["usuario"])
        assertEquals("Sin internet en el celular (al usar 'g · B')", b["mensaje"])
        assertTrue(b["detalle"].toString().endsWith("Error: SocketTimeoutException"))
    }
}
