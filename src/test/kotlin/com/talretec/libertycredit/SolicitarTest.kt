/*
 * Drives the loan request screen. abrirSinMora clears the overdue instalment, opens the app with a
 * session and checks the ceiling. One test fills amount, term and reason, then signs with the
 * password and reads back the stored request. The other checks the amount floor and ceiling.
 */
package com.talretec.libertycredit

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolicitarTest : PruebaApp() {
    private fun pulsar(texto: String) {
        compose.onNodeWithText(texto).performScrollTo().performClick()
        compose.waitForIdle()
    }

    // La clienta de prueba tiene una cuota vencida: se la da por paga para poder pedir.
    private fun abrirSinMora() {
        // This must run before abrir. getTopeCliente denies a request while any active loan has an
        // unpaid instalment dated before today, so every instalment of every loan is marked paid.
        Backend.prestamos.forEach { p -> (p["cronograma"] as List<MutableMap<String, Any?>>).forEach { it["pagada"] = true } }
        abrir()
        pulsar("Solicitar un crédito")
        ver("$1.600.000")
    }

    @Test fun pideUnCreditoFirmandoConLaClave() {
        abrirSinMora()
        compose.onNodeWithText("Monto").performTextInput("100000")
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.onNodeWithText("Motivo").performTextInput("Herramientas")
        compose.waitForIdle()
        // At the stub's 15% monthly rate over two instalments, 100000 × 0.15 / (1 − 1.15^−2) ≈
        // 61511.6, shown as $61.512. Twice that is ≈ 123023.3, shown as $123.023.
        ver("$61.512")
        ver("$123.023")
        ver("La última cuota es de $61.511", parcial = true)
        pulsar("Revisar el contrato")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        pulsar("Firmar y enviar solicitud")
        compose.onNodeWithText("Clave de tu cuenta").performTextInput("1234")
        tocar("Firmar")
        ver("¡Listo! Recibimos tu solicitud")
        val s = Backend.solicitudes.last()
        assertEquals(listOf(100000.0, 2, "Herramientas", "clave", "pendiente"),
            listOf(s["monto"], s["cuotas"], s["motivo"], s["metodoFirma"], s["estado"]))
    }

    @Test fun montoMinimoYTope() {
        abrirSinMora()
        compose.onNodeWithText("Monto").performTextInput("49999")
        compose.onNodeWithText("Revisar el contrato").assertIsNotEnabled()
        compose.onNodeWithText("Estimación").assertDoesNotExist()
        // performTextInput adds to the existing text, so the field is cleared first.
        compose.onNodeWithText("Monto").performTextClearance()
        compose.onNodeWithText("Monto").performTextInput("1600001")
        ver("El monto supera tu tope de $1.600.000", parcial = true)
        compose.onNodeWithText("Revisar el contrato").assertIsNotEnabled()
        compose.onNodeWithText("Estimación").assertDoesNotExist()
        compose.onNodeWithText("Monto").performTextClearance()
        // Exactly the minimum is accepted, so the floor is inclusive.
        compose.onNodeWithText("Monto").performTextInput("50000")
        ver("Estimación")
    }
}
