/*
 * Tests the notification list and the push service. Opening the list marks every notice in Backend
 * as read. A rejected proof shows its reason both in the list and in the loan detail reached
 * through "Ver". A message delivered straight to LibiMessagingService must post one system
 * notification whose PendingIntent targets MainActivity and carries the message data as extras.
 */
package com.talretec.libertycredit

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import backend.Backend
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificacionesTest : PruebaApp() {
    @Test fun listaMarcaLeidasYVerLlevaAlDetalleConElMotivo() {
        abrir()
        compose.onNodeWithContentDescription("Notificaciones").performClick()
        compose.waitForIdle()
        ver("Tenés una oferta de refinanciación")
        // Notices are marked read when the list opens, not when each one is tapped.
        assertTrue(Backend.notificaciones.all { it["leida"] == true })
        tocar("Comprobante rechazado")
        ver("Motivo: Monto ilegible & borroso")
        tocar("Ver")
        ver("Motivo: Monto ilegible & borroso")
        ver("Pagar", parcial = true)
    }

    @Test fun unAvisoPushAbreLaAppConSusDatos() {
        // setupService builds the service and runs its creation, so onMessageReceived can be
        // called directly.
        val servicio = Robolectric.setupService(LibiMessagingService::class.java)
        servicio.onMessageReceived(RemoteMessage.Builder("x").addData("tipo", "oferta_refi").addData("prestamoId", "P-1001").build())
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val aviso = shadowOf(nm).allNotifications.single()
        // savedIntent exposes the Intent wrapped in the notification's PendingIntent.
        val intent = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("oferta_refi", intent.getStringExtra("tipo"))
        assertEquals("P-1001", intent.getStringExtra("prestamoId"))
        assertEquals("Liberty Credit", shadowOf(aviso).contentTitle)
    }
}
