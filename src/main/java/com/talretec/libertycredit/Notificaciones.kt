package com.talretec.libertycredit

import android.content.Context
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Registra el token de notificaciones push del teléfono en el backend,
 * vinculado al DNI de la sesión.
 */
object Notificaciones {
    fun registrarToken(context: Context) {
        // Without a session DNI, no token is sent.
        val dni = SesionLocal.dni(context) ?: return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                try {
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("guardarTokenPush")
                        .call(hashMapOf("dni" to dni, "token" to token))
                        .addOnFailureListener { }
                } catch (e: Exception) { /* no tumbar la app */ }
            }
    }
}
