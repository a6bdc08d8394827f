package com.talretec.libertycredit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import backend.Backend
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bienvenida -> registro (fotos, validación, clave, huella) -> inicio; Mi documentación y la validación de identidad. */
@RunWith(RobolectricTestRunner::class)
class RegistroTest : PruebaApp() {
    private lateinit var app: ActivityScenario<MainActivity>

    private val motivoFoto = "Libi: No pude ver bien la foto. Sacala de nuevo con buena luz."

    /** Un PNG de verdad: con pixeles variados pasa el control; de un solo color, Libi lo rechaza. */
    private fun png(nombre: String, variado: Boolean = true): File {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, if (variado) (x * 6 shl 16) or (y * 8 shl 8) or 90 else 0x404040)
        return File(ctx.cacheDir, "$nombre.png").also { ImageIO.write(img, "png", it) }
    }

    private fun pulsar(n: SemanticsNodeInteraction) { n.performScrollTo().performClick(); compose.waitForIdle() }
    private fun pulsar(texto: String) = pulsar(compose.onNodeWithText(texto))
    private fun escribir(campo: String, texto: String) = compose.onNodeWithText(campo).performTextReplacement(texto)
    private fun claves(a: String, b: String) = compose.onAllNodes(hasSetTextAction()).run { get(0).performTextReplacement(a); get(1).performTextReplacement(b) }

    /** Contesta el último pedido de resultado (galería, selector o cámara); a la cámara le escribe [foto] en su uri de salida. */
    private fun contestar(dato: Uri? = null, foto: File? = null) {
        app.onActivity { a ->
            val s = shadowOf(a)
            // El pedido de permiso de avisos del inicio no cuenta.
            val pedido = generateSequence { s.nextStartedActivityForResult }
                .first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
            if (foto != null) {
                val salida = pedido.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                foto.copyTo(File(a.cacheDir, salida.lastPathSegment!!), overwrite = true)
            }
            s.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(dato))
        }
        compose.waitForIdle()
    }

    /** Manda las fotos; la lectura de las fotos corre fuera del hilo principal: se espera a que Libi (el loader) se vaya. */
    private fun validar() {
        pulsar("Validar mi identidad")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Libi").fetchSemanticsNodes().isEmpty() }
    }

    /** La ranura [i] entre las que todavía muestran "Galería". */
    private fun galeria(i: Int, foto: File) { pulsar(compose.onAllNodesWithText("Galería")[i]); contestar(Uri.fromFile(foto)) }

    @Test fun registroDesdeLaBienvenidaHastaElInicio() {
        app = abrir(sesion = false)
        tocar("Crear cuenta")
        compose.onNodeWithText("Número de DNI").performTextInput("28999888")
        // La cámara escribe en el uri del FileProvider y la foto queda en su ranura.
        pulsar(compose.onAllNodesWithText("Cámara")[0])
        contestar(foto = png("camara"))
        compose.onNodeWithContentDescription("1 · Frente del DNI").assertExists()
        galeria(1, png("dorso"))
        galeria(2, png("selfie"))
        validar()
        ver("Creá tu clave de acceso")

        // Las reglas de la clave: al menos 4 caracteres, y las dos iguales.
        claves("12", "12")
        pulsar("Crear mi cuenta")
        ver("La clave tiene que tener al menos 4 caracteres.")
        claves("1234", "1243")
        pulsar("Crear mi cuenta")
        ver("Las claves no coinciden.")
        assertNull(Backend.clientes["28999888"]!!["clave"])
        claves("1234", "1234")
        pulsar("Crear mi cuenta")

        ver("Entrá con tu huella")
        assertEquals("1234", Backend.clientes["28999888"]!!["clave"])
        pulsar("Lo hago después")
        ver("¡Hola, Juan!")
        assertEquals("28999888", SesionLocal.dni(ctx))
        assertEquals(false, SesionLocal.biometricoActivado(ctx))
    }

    @Test fun registroConFaltantesFotoRechazadaYDniDesconocido() {
        app = abrir(sesion = false)
        tocar("Crear cuenta")
        pulsar("Validar mi identidad")
        ver("Ingresá un DNI válido.")
        compose.onNodeWithText("Número de DNI").performTextInput("11222333")
        pulsar("Validar mi identidad")
        ver("Falta la foto del frente del DNI.")
        galeria(0, png("frente"))
        galeria(1, png("dorso"))
        pulsar("Validar mi identidad")
        ver("Falta la selfie sosteniendo el DNI.")

        // Una selfie de un solo color: veredicto por foto, el motivo de Libi en la rechazada.
        galeria(2, png("gris", variado = false))
        validar()
        ver(motivoFoto)
        ver("Revisá las fotos marcadas y volvé a intentar.")
        compose.onAllNodesWithText("Verificada").assertCountEquals(2)
        compose.onAllNodesWithText(motivoFoto).assertCountEquals(1)

        // Otra selfie borra el motivo; con las tres bien pasa a la clave, pero el DNI no es de un cliente.
        galeria(0, png("selfie"))
        compose.onAllNodesWithText(motivoFoto).assertCountEquals(0)
        validar()
        claves("1234", "1234")
        pulsar("Crear mi cuenta")
        ver("Tu DNI no figura entre los clientes de Liberty Credit.")
        assertNull(SesionLocal.dni(ctx))
    }

    @Test fun laDocumentacionEnviadaQuedaPendiente() {
        Backend.clientes["30123456"]!!["verificacion"] = "sin_enviar"
        app = abrir()
        pulsar("Mi documentación")
        ver("Todavía no enviaste tu documentación", parcial = true)
        pulsar("Enviar documentación")
        ver("Ingresá tu ingreso mensual.")
        escribir("Ingreso mensual declarado", "450000")
        pulsar("Enviar documentación")
        ver("Elegí el documento.")
        val pdf = File(ctx.cacheDir, "recibo.pdf").apply { writeText("%PDF-1.4 recibo de sueldo") }
        pulsar("Elegir comprobante de ingresos (PDF / imagen)")
        contestar(Uri.fromFile(pdf))
        pulsar("Enviar documentación")
        ver("Tu documentación está en revisión", parcial = true)
        val c = Backend.clientes["30123456"]!!
        assertEquals("pendiente", c["verificacion"])
        assertEquals(450000L, (c["ingresoMensual"] as Number).toLong())
        assertEquals("%PDF-1.4 recibo de sueldo", String(Base64.getDecoder().decode(c["documento"] as String)))
    }

    @Test fun validarIdentidadDesdeMiDocumentacionVuelveAlPasar() {
        Backend.clientes["30123456"]!!["identidadValidada"] = false
        app = abrir()
        pulsar("Mi documentación")
        pulsar("Validar mi identidad (fotos del DNI)")
        ver("Validar identidad")
        listOf("frente", "dorso", "selfie").forEachIndexed { i, n -> galeria(i, png(n)) }
        validar()
        ver("Tu documentación está aprobada", parcial = true)
        compose.onNodeWithText("Validar identidad").assertDoesNotExist()
        assertEquals(true, Backend.clientes["30123456"]!!["identidadValidada"])
    }
}
