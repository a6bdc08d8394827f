package com.talretec.libertycredit

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Base de las pruebas: la app arranca como MainActivity sobre el backend de stubs/. */
abstract class PruebaApp {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun prepararHost() {
        // Robolectric no corre los providers del manifiesto: se hace la parte del host.
        if (FirebaseApp.getApps(ctx).isEmpty()) FirebaseApp.initializeApp(ctx)
        Backend.reiniciar()
        // Un teléfono sin huella ni PIN: el bloqueo deja pasar (una prueba puede activarlos).
        metodoDeBloqueo(false)
        PrestamosCache.lista = emptyList()
    }

    /** Si el teléfono tiene huella o PIN: con uno, el bloqueo no deja pasar solo. */
    fun metodoDeBloqueo(hay: Boolean) =
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(hay)

    private var escenario: ActivityScenario<MainActivity>? = null

    /** Arranca la app; con sesión, como la clienta de los datos de prueba. */
    fun abrir(sesion: Boolean = true, intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        if (sesion) SesionLocal.guardar(ctx, "30123456", "Ana María López")
        return ActivityScenario.launch<MainActivity>(intent).also { escenario = it; compose.waitForIdle() }
    }

    // Cerrar la actividad: si no, su Recomposer sigue registrado y waitForIdle de la prueba siguiente no termina.
    @After fun cerrar() { escenario?.close() }

    fun tocar(texto: String) = compose.onNodeWithText(texto).performClick().also { compose.waitForIdle() }
    fun ver(texto: String, parcial: Boolean = false) = compose.onNodeWithText(texto, substring = parcial).assertExists()
}
