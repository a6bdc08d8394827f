package com.talretec.libertycredit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Servicio que recibe los avisos de Firebase Cloud Messaging (FCM) y los
// muestra como notificación. Los campos de "data" se pasan como extras al
// Intent que abre la app al tocar el aviso.
class LibiMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // El token del dispositivo rotó: se vuelve a registrar.
        Notificaciones.registrarToken(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages carry no notification block, so the title falls back to the app name
        // and the body is empty.
        val titulo = message.notification?.title ?: "Liberty Credit"
        val cuerpo = message.notification?.body ?: ""
        val data = message.data
        mostrar(titulo, cuerpo, data)
    }

    private fun mostrar(titulo: String, cuerpo: String, data: Map<String, String>) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        crearCanal(nm)

        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("tipo", data["tipo"] ?: "")
            putExtra("prestamoId", data["prestamoId"] ?: "")
            putExtra("estado", data["estado"] ?: "")
            putExtra("motivo", data["motivo"] ?: "")
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code is the current time cut to Int, so each notice gets its own
        // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would overwrite earlier
        // notices' extras.
        val pi = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, flags)

        val notif = NotificationCompat.Builder(this, CANAL_ID)
            .setSmallIcon(R.drawable.logo_liberty)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // DEFAULT_ALL: sonido, vibración y luces por defecto.
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()
        // A time-based id keeps each notice separate instead of replacing the last one.
        nm.notify(System.currentTimeMillis().toInt(), notif)
    }

    private fun crearCanal(nm: NotificationManager) {
        // Channels exist only from Android 8.0 (API 26). Earlier versions take sound and priority
        // from the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH = con sonido + aparece sobre la pantalla (heads-up).
            val canal = NotificationChannel(CANAL_ID, CANAL_NOMBRE, NotificationManager.IMPORTANCE_HIGH)
            canal.description = "Avisos de pagos, comprobantes y créditos"
            // Sonido de notificación por defecto, fijado explícitamente.
            val sonido = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
            )
            val atributos = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            canal.setSound(sonido, atributos)
            // Vibración explícita: patrón corto-pausa-corto.
            canal.enableVibration(true)
            canal.vibrationPattern = longArrayOf(0, 300, 200, 300)
            canal.enableLights(true)
            // Android keeps a channel's sound and vibration once it is created. Changing them here
            // has no effect unless CANAL_ID changes.
            nm.createNotificationChannel(canal)
        }
    }

    companion object {
        const val CANAL_ID = "liberty_avisos_v2"
        const val CANAL_NOMBRE = "Avisos de Liberty Credit"
    }
}
