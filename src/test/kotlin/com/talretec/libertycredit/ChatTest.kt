/*
 * Drives the Libi chat through the PruebaApp harness and the in-memory Backend. abrirChat opens
 * home and scrolls to the chat entry, and escribir types into the only text field and taps send.
 * One test checks that the assistant answers and hands off to a representative by creating exactly
 * one ticket. Another edits that ticket directly in Backend and moves the compose clock forward,
 * so the screen shows the operator's reply and the resolution. The last checks how long
 * ChatLibiStore keeps a conversation.
 */
package com.talretec.libertycredit

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : PruebaApp() {
    private fun abrirChat() {
        abrir()
        compose.onNodeWithText("Hablar con Libi").performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun escribir(texto: String) {
        // hasSetTextAction matches the chat input; onNode fails if more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput(texto)
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.waitForIdle()
    }

    @Test fun libiRespondeYDerivaAUnRepresentante() {
        abrirChat()
        escribir("¿Cuándo vence mi cuota?")
        ver("Tu próxima cuota es la N° 3", parcial = true)
        escribir("Quiero hablar con una persona")
        ver("Listo, te conecté con un representante", parcial = true)
        // single() also asserts that exactly one ticket was created.
        val t = Backend.tickets.single()
        assertEquals("abierto", t["estado"])
        // The count covers every message of the session, including those sent before the hand-off.
        assertEquals(5, (t["mensajes"] as List<*>).size) // la charla entera va al ticket
    }

    @Test fun respuestaDelOperadorLlegaYElTicketSeCierra() {
        Backend.tickets.add(mutableMapOf("id" to "abcd1234efgh", "dni" to "30123456", "estado" to "abierto",
            "mensajes" to mutableListOf<Any?>(mutableMapOf("de" to "cliente", "texto" to "Necesito ayuda"))))
        abrirChat()
        val mensajes = Backend.tickets[0]["mensajes"] as MutableList<Any?>
        mensajes.add(mutableMapOf("de" to "operador", "texto" to "Hola Ana, soy Marta."))
        Backend.tickets[0]["estado"] = "respondido"
        // Moves the virtual clock 8 seconds forward so the screen's timed refresh reads the
        // changed ticket.
        compose.mainClock.advanceTimeBy(8_000)
        ver("Hola Ana, soy Marta.")
        ver("Atención al cliente")
        escribir("Gracias")
        assertEquals(mapOf("de" to "cliente", "texto" to "Gracias"), mensajes.last())
        Backend.tickets[0]["estado"] = "resuelto"
        compose.mainClock.advanceTimeBy(8_000)
        // The number shown is the first eight characters of the id in upper case: "abcd1234efgh"
        // becomes "ABCD1234".
        ver("Tu consulta #ABCD1234 fue marcada como resuelta", parcial = true)
    }

    @Test fun laCharlaSeGuardaTreintaMinutos() {
        val charla = listOf(MensajeChat(true, "Hola"), MensajeChat(false, "Hola Libi"), MensajeChat(true, "Soy Marta", true))
        ChatLibiStore.guardar(ctx, charla)
        assertEquals(charla, ChatLibiStore.cargarSiVigente(ctx))
        val prefs = ctx.getSharedPreferences("chat_libi", 0)
        // A timestamp 29 minutes old is still restored and 31 minutes old is not, bracketing a
        // 30-minute limit.
        prefs.edit().putLong("ts", System.currentTimeMillis() - 29 * 60_000L).commit()
        assertEquals(charla, ChatLibiStore.cargarSiVigente(ctx))
        prefs.edit().putLong("ts", System.currentTimeMillis() - 31 * 60_000L).commit()
        assertNull(ChatLibiStore.cargarSiVigente(ctx))
        // Saving an empty conversation leaves nothing to restore.
        ChatLibiStore.guardar(ctx, emptyList())
        assertNull(ChatLibiStore.cargarSiVigente(ctx))
    }
}
