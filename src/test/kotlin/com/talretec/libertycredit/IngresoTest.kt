/*
 * Login and lock tests. The first types an incomplete DNI, appends digits to reach a known client,
 * tries a wrong and then a right clave, and checks the DNI saved in SesionLocal. The second
 * enables a lock method and checks that home stays hidden and that Salir finishes the activity.
 */
package com.talretec.libertycredit

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IngresoTest : PruebaApp() {
    @Test fun ingresoConDniYClave() {
        abrir(sesion = false)
        tocar("Ingresar")
        // Six digits are rejected as a DNI; appending "56" below makes it 30123456.
        compose.onNodeWithText("Tu DNI").performTextInput("301234")
        tocar("INGRESAR")
        ver("Ingresá tu DNI.")
        compose.onNodeWithText("Tu DNI").performTextInput("56")
        compose.onNodeWithText("Tu clave").performTextInput("9999")
        tocar("INGRESAR")
        ver("La clave no es correcta.")
        compose.onNodeWithText("Tu clave").performTextClearance()
        compose.onNodeWithText("Tu clave").performTextInput("1234")
        tocar("INGRESAR")
        ver("¡Hola, Ana!")
        assertEquals("30123456", SesionLocal.dni(ctx))
    }

    @Test fun conHuellaElBloqueoNoDejaPasarYSalirCierra() {
        metodoDeBloqueo(true)
        val escenario = abrir()
        ver("Desbloquear")
        compose.onNodeWithText("¡Hola, Ana!").assertDoesNotExist()
        // Captured inside onActivity, the callback that gives access to the running instance.
        var actividad: MainActivity? = null
        escenario.onActivity { actividad = it }
        tocar("Salir")
        assertTrue(actividad!!.isFinishing)
    }
}
