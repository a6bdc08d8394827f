/*
 * Payment tests for loan P-1001: advancing or cancelling instalments, copying the CBU, the limits
 * on quantity and refinancing term, and accepting a refinancing offer. Expected amounts are
 * recomputed from Backend's own data with es-AR formatting, so the checks follow its values rather
 * than fixed numbers. adelantar opens the advance screen for P-1001 after checking that the
 * cancelled loan is not offered.
 */
package com.talretec.libertycredit

import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import backend.Backend
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagarTest : PruebaApp() {
    private fun bajarYTocar(texto: String) =
        compose.onNodeWithText(texto).performScrollTo().performClick().also { compose.waitForIdle() }
    private fun boton(desc: String, veces: Int = 1) =
        repeat(veces) { compose.onNodeWithContentDescription(desc).performClick(); compose.waitForIdle() }
    /**
     * es-AR groups thousands with dots, and Math.round drops cents: 79271.4 becomes "$79.271".
     */
    private fun plata(n: Double) = "$" + String.format(Locale.forLanguageTag("es-AR"), "%,d", Math.round(n))
    /**
     * Backend values may be Int or Double, so all are compared as Double.
     */
    private fun num(v: Any?) = (v as Number).toDouble()

    /** Las cuotas impagas del crédito activo, en orden, tal como están en el almacén. */
    private fun impagas() = (Backend.prestamos.first { it["id"] == "P-1001" }["cronograma"] as List<Map<String, Any?>>)
        .filter { it["pagada"] != true }.sortedBy { num(it["nro"]) }

    private fun adelantar() {
        abrir()
        bajarYTocar("Adelantar cuotas")
        ver("¿Qué crédito pagás?")
        compose.onNodeWithText("N° P-0907").assertDoesNotExist()   // cancelado: nada que pagar
        tocar("N° P-1001")
        ver("Adelantar o cancelar")
    }

    @Test fun adelantarDosCuotasCobraSuSumaMenosElDescuentoYCancelarTodas() {
        adelantar()
        // pct is a percentage. aPagar adds up the amounts and subtracts pct% of the interest of
        // instalments due today or later, comparing dates as ISO strings, which sort
        // chronologically. Example: interest of 1000 on an overdue instalment and 2000 on a future
        // one with pct 10 gives a discount of 200.
        val pct = num(Backend.descuentoAnticipado["pct"])
        // La cuota 3 ya venció: se cobra entera, sin descuento.
        fun aPagar(c: List<Map<String, Any?>>) = c.sumOf { num(it["monto"]) } -
            c.filter { it["vencimiento"].toString() >= LocalDate.now().toString() }.sumOf { num(it["interes"]) } * pct / 100
        ver(plata(num(impagas()[0]["monto"])))
        // With only the overdue instalment selected, nothing is discounted and no discount line
        // appears.
        compose.onNodeWithText("Descuento", substring = true).assertDoesNotExist()
        boton("Más")
        ver("2 cuotas")
        ver(plata(aPagar(impagas().take(2))))
        tocar("Cancelar")
        ver("Cancelás las 3 cuotas que te quedan")
        ver(plata(aPagar(impagas())))
        // Sin descuento vigente se cobra la suma entera (la lista vuelve a leer el backend).
        Backend.descuentoAnticipado["activo"] = false
        compose.onNodeWithContentDescription("Atrás").performClick(); compose.waitForIdle()
        tocar("N° P-1001")
        tocar("Cancelar")
        ver(plata(impagas().sumOf { num(it["monto"]) }))
        compose.onNodeWithText("Descuento", substring = true).assertDoesNotExist()
    }

    @Test fun copiarPoneElCbuEnElPortapapeles() {
        adelantar()
        compose.onNodeWithContentDescription("Copiar CBU").performScrollTo().performClick()
        compose.waitForIdle()
        val clip = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(Backend.datosPago["cbu"], clip.getItemAt(0).text.toString())
        assertEquals("CBU copiado", ShadowToast.getTextOfLatestToast())
    }

    @Test fun laCantidadVaDeUnoALasRestantesYElPlazoDeUnoA36() {
        adelantar()
        boton("Menos")
        ver("1 cuota")
        // Two taps more than there are instalments check that the count stops at the number
        // remaining.
        boton("Más", impagas().size + 2)
        ver("${impagas().size} cuotas")
        tocar("Refinanciar")
        // Refinancing starts at 12; the 14 taps on Menos stop at 1 and the 40 taps on Más stop at
        // 36.
        ver("12 cuotas")
        boton("Menos", 14)
        ver("1 cuota")
        boton("Más", 40)
        ver("36 cuotas")
    }

    @Test fun laRefinanciacionPedidaLlegaComoOfertaYAceptadaMuestraElNuevoPlan() {
        adelantar()
        tocar("Refinanciar")
        // 12 plus two taps requests 14 instalments.
        boton("Más", 2)
        bajarYTocar("Pedir refinanciación")
        bajarYTocar("Ver oferta")
        // El plazo pedido (14) llegó al backend: la oferta gira en torno a él.
        val opciones = Backend.ofertas.last()["opciones"] as List<Map<String, Any?>>
        // The offered terms are 3 below, equal to and 3 above the requested 14.
        assertEquals(listOf(11, 14, 17), opciones.map { num(it["plazo"]).toInt() })
        val elegida = opciones[2]
        val cuota = plata(num(elegida["cuota"]))
        ver("Elegí el plan que mejor te quede")
        tocar("17 cuotas de $cuota")
        bajarYTocar("Aceptar este plan")
        ver("Tu saldo pasa a 17 cuotas de $cuota", parcial = true)
        tocar("Aceptar")
        ver("¡Listo! Tu nuevo plan")
        ver("17 cuotas de")
        ver(cuota)
        // The backend schedule is replaced: 17 unpaid instalments remain.
        assertEquals(17, impagas().size)
        tocar("Volver al inicio")
        ver("¡Hola, Ana!")
    }
}
