/*
 * Decides whether the installed build must be updated and shows the matching dialog.
 * chequearActualizacion calls the callable function "getVersionApp" and compares the returned
 * minimum with the installed versionCode. It packs the decision, the download link and the
 * mandatory flag into InfoActualizacion. DialogoActualizacion takes that result. When the update
 * is mandatory, the dialog cannot be dismissed. Any failure ends as "no update".
 */
package com.talretec.libertycredit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import kotlinx.coroutines.tasks.await

/**
 * Suspends while awaiting the Firebase task, so it must be called from a coroutine.
 */
suspend fun chequearActualizacion(context: Context): InfoActualizacion {
    // Versión actual instalada (versionCode)
    val vc = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long code is truncated to Int. If the lookup throws, vc stays 0, so any
        // positive minimum asks for an update.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    return try {
        val res = FirebaseFunctions.getInstance().getHttpsCallable("getVersionApp").call().await()
        // Data that is missing or is not a map becomes an empty map, giving minimum 0 and a blank
        // url, so no update.
        val mapa = res.data as? Map<*, *> ?: emptyMap<Any, Any>()
        val minima = (mapa["versionMinima"] as? Number)?.toInt() ?: 0
        val url = mapa["urlDescarga"] as? String ?: ""
        val obligatoria = mapa["obligatoria"] as? Boolean ?: false
        // Requires a strictly greater minimum. With minima 12 and vc 11 the result is true, and
        // with vc 12 it is false. A blank url suppresses the update even for older builds.
        InfoActualizacion(minima > vc && url.isNotBlank(), url, obligatoria)
    } catch (e: Exception) {
        // A network or function error lets the app continue without prompting.
        InfoActualizacion(false, "", false)
    }
}

@Composable
fun DialogoActualizacion(info: InfoActualizacion, onCerrar: () -> Unit) {
    val context = LocalContext.current
    // For a mandatory update, taps outside the dialog and the back key are ignored.
    AlertDialog(onDismissRequest = { if (!info.obligatoria) onCerrar() },
        title = { Text("Nueva versión disponible", color = Color.White, fontWeight = FontWeight.Bold) },
        text = { Text("Hay una versión nueva de Liberty Credit. Actualizá para seguir usando la app.", color = Color.White) },
        confirmButton = {
            Button(onClick = {
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) } catch (_: Exception) {}
            }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Dorado)) {
                // Opening the link never calls onCerrar, so the dialog stays up after the button
                // is pressed.
                Text("ACTUALIZAR AHORA", color = Color.Black, fontWeight = FontWeight.ExtraBold)
            }
        },
        dismissButton = {
            if (!info.obligatoria) Button(onClick = onCerrar,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3A3A2C))) { Text("Después", color = Color(0xFF9FB5B0)) }
        },
        containerColor = SuperficieOscura)
}
