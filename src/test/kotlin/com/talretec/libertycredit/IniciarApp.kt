package com.talretec.libertycredit

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app como lo haría el launcher (README): MonitorApp y luego MainActivity desde su
 * intent MAIN/LAUNCHER, sobre el backend de stubs/. Imprime los textos de la primera pantalla y la
 * guarda en target/inicio.png. No es parte de `mvn test` (su nombre no termina en Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun iniciar() {
        val app = ApplicationProvider.getApplicationContext<MonitorApp>()
        // Robolectric no corre los providers del manifiesto: la parte del host es iniciar Firebase.
        FirebaseApp.initializeApp(app)
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(lanzador).onActivity { a ->
            compose.waitForIdle()
            fun textos(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
            println("Primera pantalla:\n" + textos(compose.onRoot().fetchSemanticsNode()).joinToString("\n") { "  $it" })
            val vista = a.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            File("target/inicio.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: target/inicio.png")
        }
    }
}
