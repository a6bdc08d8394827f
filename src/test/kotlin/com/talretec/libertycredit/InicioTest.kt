/*
 * Home screen tests: the notifications badge, opening and leaving the chat, logging out, a
 * mandatory update prompt, and the auto-advancing banners. abierto drains the activities started
 * on the application and returns the first one with ACTION_VIEW. This skips others started
 * earlier, such as the notification permission request.
 */
package com.talretec.libertycredit

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest : PruebaApp() {
    // La primera actividad iniciada es el pedido de permiso de avisos del inicio.
    private fun abierto() = generateSequence { shadowOf(ctx as Application).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }

    @Test fun inicioInsigniaTarjetasYCerrarSesion() {
        // Seven more unread notices push the count past nine, which the badge shows as "9+".
        repeat(7) { Backend.notificaciones.add(mutableMapOf("id" to "X$it", "dni" to "30123456", "tipo" to "aviso_mora", "leida" to false, "fecha" to 0)) }
        abrir()
        ver("¡Hola, Ana!")
        ver("9+")
        compose.onNodeWithText("Hablar con Libi").performScrollTo().performClick()
        compose.waitForIdle()
        ver("Tu asistente")
        Espresso.pressBack()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        compose.waitForIdle()
        ver("Crear cuenta")
        assertNull(SesionLocal.dni(ctx))
    }

    @Test fun actualizacionObligatoriaNoSeDescarta() {
        // A minimum version of 2 with obligatoria set to true makes the prompt impossible to
        // dismiss: no "Después" button.
        Backend.version["versionMinima"] = 2
        Backend.version["obligatoria"] = true
        abrir()
        ver("Nueva versión disponible")
        compose.onNodeWithText("Después").assertDoesNotExist()
        tocar("ACTUALIZAR AHORA")
        val i = abierto()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://example.invalid/app.apk", i.dataString)
        // The prompt is still shown after the download link opens.
        ver("Nueva versión disponible")
    }

    @Test fun bannersAvanzanSolosConLinkYAccion() {
        abrir()
        ver("Tus créditos al día")
        // With the clock manual, the banner timer moves only when the test advances it.
        compose.mainClock.autoAdvance = false
        // Dos avances de 5 s: el primero ya no está compuesto y el tercero queda al frente.
        compose.mainClock.advanceTimeUntil(12_000) { compose.onAllNodesWithText("Ver mis créditos").fetchSemanticsNodes().isEmpty() }
        compose.mainClock.advanceTimeBy(1_000) // que termine de deslizar
        compose.onNodeWithText("Conocenos").performClick()
        assertEquals("https://example.invalid/nosotros", abierto().dataString)
        // One more 5 s step plus time to finish sliding, before the clock runs on its own again.
        compose.mainClock.advanceTimeBy(5_500)
        compose.mainClock.autoAdvance = true
        tocar("Ver mis créditos")
        ver("Mis solicitudes")
    }
}
