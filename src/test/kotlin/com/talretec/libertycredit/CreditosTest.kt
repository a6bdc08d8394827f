/*
 * Tests the credits list and the loan detail against loan P-1001 in Backend, with its cronograma
 * and depositos. bajarYTocar scrolls before tapping because the targets sit low in scrolling
 * content. depositos returns the live deposit maps, so a test can change a backend state before or
 * during a run. The tests cover overdue versus due-today instalments, uploading a proof through a
 * faked picker result, and a rejection notice arriving while the app is open. They also cover
 * surviving recreation with a lock method set, a rejection reason keeping special characters, and
 * the list of requests with their status.
 */
package com.talretec.libertycredit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreditosTest : PruebaApp() {
    private fun bajarYTocar(texto: String) =
        compose.onNodeWithText(texto).performScrollTo().performClick().also { compose.waitForIdle() }

    /**
     * Returns live maps: writing to them changes what Backend returns on its next call.
     */
    private fun depositos() = Backend.prestamos.first { it["id"] == "P-1001" }["depositos"] as List<MutableMap<String, Any?>>

    @Test fun laListaLlevaAlDetalleYDeAhiAPagarLaProximaCuota() {
        // Marking D-1's proof approved is what makes the detail show it as credited.
        depositos()[0]["estadoComprobante"] = "aprobado"
        abrir()
        bajarYTocar("Mis créditos")
        ver("N° P-0907")
        tocar("N° P-1001")
        ver("Detalle del crédito")
        ver("Cuota vencida (N° 3)")   // cuota 3 venció hace 10 días
        ver("3 / 6")
        ver("Adelantada"); ver("Vencida")
        ver("Factura B 0001-00000123 · CAE 74123456789012 · Total $79.271")
        ver("Cuota 6")                 // desde/hasta del adelanto
        // Los dos depósitos tienen fecha pasada; el acreditado (D-1) no figura vencido.
        ver("✓ Depósito acreditado.")
        // Exactly one "Vencía" text: only the deposit that is not credited is labelled as past
        // due.
        compose.onAllNodesWithText("Vencía", substring = true).assertCountEquals(1)
        bajarYTocar("Pagar")
        ver("Pagar cuota")
        ver("$79.271")
    }

    @Test fun laCuotaQueVenceHoyNoFiguraVencida() {
        val crono = Backend.prestamos.first { it["id"] == "P-1001" }["cronograma"] as List<MutableMap<String, Any?>>
        // The due date becomes today's ISO date; the screen must not count the due day itself as
        // overdue.
        crono.first { it["nro"] == 3 }["vencimiento"] = LocalDate.now().toString()
        abrir()
        bajarYTocar("Mis créditos")
        ver("Próxima cuota (N° 3)")
        compose.onAllNodesWithText("Cuota vencida", substring = true).assertCountEquals(0)
    }

    @Test fun elComprobanteElegidoPasaSuDepositoAPendiente() {
        val archivo = File(ctx.cacheDir, "comprobante.pdf").apply { writeText("%PDF-1.4 comprobante") }
        val escenario = abrir()
        bajarYTocar("Mis créditos")
        tocar("N° P-1001")
        ver("El comprobante anterior no se pudo validar. Subí uno correcto.")
        // [0] takes the first upload button, which belongs to D-1 per the assertion below.
        compose.onAllNodesWithText("Subir comprobante (PDF / imagen)")[0].performScrollTo().performClick()
        escenario.onActivity { a ->
            val s = shadowOf(a)
            // The system picker does not run under Robolectric, so the pending result is answered
            // directly with a file Uri for the cached PDF.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        }
        compose.waitForIdle()
        ver("✓ Comprobante enviado. La financiera lo está verificando.")
        ver("Comprobante enviado. Te avisamos cuando se verifique.")
        // Sólo D-1 (el del botón tocado) queda pendiente; D-2 sigue rechazado con su botón.
        assertEquals(listOf("pendiente", "rechazado"), depositos().map { it["estadoComprobante"] })
        compose.onAllNodesWithText("Subir comprobante (PDF / imagen)").assertCountEquals(1)
        // La financiera lo rechaza y su aviso llega con la app abierta: el detalle se vuelve a
        // pedir al backend y ofrece subir otro.
        depositos()[0]["estadoComprobante"] = "rechazado"
        // callActivityOnNewIntent hands the notice to the existing MainActivity instead of
        // starting a new one.
        escenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, aviso("Importe ilegible")) }
        compose.waitForIdle()
        ver("Motivo: Importe ilegible")
        compose.onAllNodesWithText("Subir comprobante (PDF / imagen)").assertCountEquals(2)
        // Girar el teléfono deja el detalle: no vuelve al bloqueo (que ahora sí tiene un método).
        metodoDeBloqueo(true)
        // recreate destroys and rebuilds the activity as a configuration change does.
        escenario.recreate()
        compose.waitForIdle()
        ver("Motivo: Importe ilegible")
    }

    private fun aviso(motivo: String) = Intent(ctx, MainActivity::class.java)
        .putExtra("tipo", "comprobante_rechazado").putExtra("prestamoId", "P-1001").putExtra("motivo", motivo)

    @Test fun elMotivoDelRechazoLlegaIntacto() {
        // The reason mixes $, %, & and ¿ to check that none is altered between the intent extra
        // and the screen.
        abrir(intent = aviso("Importe $41.210 + 2% de comisión & ¿firma?"))
        ver("Motivo: Importe $41.210 + 2% de comisión & ¿firma?")
    }

    @Test fun misSolicitudesListaLoPedidoConSuEstado() {
        // Called on Backend before the UI starts, so the new request is listed next to the
        // approved and rejected ones checked below.
        Backend.llamar("solicitarCredito", mapOf("dni" to "30123456", "nombre" to "Ana María López", "monto" to 150000,
            "cuotas" to 9, "motivo" to "Moto", "aceptoContrato" to true))
        abrir()
        bajarYTocar("Mis créditos")
        tocar("Mis solicitudes")
        ver("$150.000"); ver("9 cuotas · Moto"); ver("En revisión")
        ver("Aprobada"); ver("Tu crédito fue aprobado")
        ver("Rechazada"); ver("Motivo: Ingresos insuficientes para ese monto")
    }
}
