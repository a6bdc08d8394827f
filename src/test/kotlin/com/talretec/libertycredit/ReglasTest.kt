/*
 * Tests helpers that need no screen: peso formatting, date display and overdue checks, and the
 * update check, which reads the stub backend's version document that setup reloads before each
 * test.
 */
package com.talretec.libertycredit

import backend.Backend
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglasTest : PruebaApp() {
    @Test fun pesosAgrupaDeATresYRedondea() {
        assertEquals("$0", pesos(0.0))
        assertEquals("$999", pesos(999.0))
        assertEquals("$1.000", pesos(1000.4))
        // Halves round up (61511.5 gives 61.512), while 1000.4 drops its fraction.
        assertEquals("$61.512", pesos(61511.5))
        assertEquals("$1.234.567", pesos(1234567.0))
        assertEquals("$-123", pesos(-123.0))
        assertEquals("$-1.234", pesos(-1234.0))
    }

    @Test fun fechasEnLosDosFormatos() {
        assertEquals("07/03/2025", fechaLinda("2025-03-07"))
        assertEquals("07/03/2025", fechaLinda("07/03/2025"))
        assertEquals("07/03/2025", fechaLinda("2025-03-07T10:00:00Z"))
        assertEquals("sin fecha", fechaLinda("sin fecha"))
        val hoy = LocalDate.now()
        // Only days before today count as overdue, not today itself.
        assertTrue(fechaVencida(hoy.minusDays(1).toString()))
        assertFalse(fechaVencida(hoy.toString()))
        assertFalse(fechaVencida(hoy.plusDays(1).toString()))
        // fechaVencida also reads the dd/MM/yyyy form that fechaLinda produces.
        assertTrue(fechaVencida(fechaLinda(hoy.minusDays(1).toString())))
        assertFalse(fechaVencida(fechaLinda(hoy.toString())))
        // Text it cannot parse counts as not overdue.
        assertFalse(fechaVencida("mañana"))
    }

    // versionCode instalado = 1 (manifiesto).
    @Test fun actualizacionSoloSiLaMinimaSuperaLaInstalada() = runBlocking {
        assertFalse(chequearActualizacion(ctx).hayNueva)
        Backend.version["versionMinima"] = 2
        Backend.version["obligatoria"] = true
        assertEquals(InfoActualizacion(true, "https://example.invalid/app.apk", true), chequearActualizacion(ctx))
        Backend.version["urlDescarga"] = ""
        // An empty download URL means no update, even with the minimum still above the installed
        // version.
        assertFalse(chequearActualizacion(ctx).hayNueva)
    }
}
