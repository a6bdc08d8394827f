/*
 * Startup tests: with no session the welcome screen leads to login, with a session the lock is
 * passed and home greets the user, and a launch intent carrying a notification "tipo" opens that
 * notice's screen once unlocked.
 */
package com.talretec.libertycredit

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest : PruebaApp() {
    @Test fun sinSesionAbreLaBienvenida() {
        abrir(sesion = false)
        ver("Crear cuenta")
        tocar("Ingresar")
        ver("Ingresá a tu cuenta")
    }

    @Test fun conSesionPasaElBloqueoYLlegaAlInicio() {
        abrir()
        ver("¡Hola, Ana!")
    }

    @Test fun elAvisoTocadoLlevaASuRutaAlDesbloquear() {
        abrir(intent = Intent(ctx, MainActivity::class.java).putExtra("tipo", "oferta_refi"))
        ver("Elegí el plan que mejor te quede")
    }
}
