package com.talretec.libertycredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.google.firebase.firestore.FirebaseFirestore
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Monitor liviano: escribe eventos en la colección "errores" de Firestore.
 *
 * Captura: crashes, caídas y vueltas de internet en el celular y fallos de
 * funciones. Siempre en try/catch: una caída del monitor nunca tumba la app.
 *
 * Se inicia con init(ctx) desde MonitorApp.
 */
object Monitor {

    /**
     * Empty until init runs, so events logged earlier carry empty device and version fields.
     */
    private var infoDispositivo = ""
    private var versionApp = ""
    private var appCtx: Context? = null
    private var handlerAnterior: Thread.UncaughtExceptionHandler? = null

    fun init(ctx: Context) {
        // Holds the application context, so this singleton never keeps the passed component alive.
        appCtx = ctx.applicationContext
        versionApp = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pi.longVersionCode else pi.versionCode.toLong()
            "${pi.versionName ?: "?"} ($code)"
        } catch (e: Exception) { "?" }
        infoDispositivo = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // Captura de crashes: registra y deja que la app muera igual.
        handlerAnterior = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is read before this call, so it is the earlier one and not this
        // lambda, which would then call itself.
        Thread.setDefaultUncaughtExceptionHandler { hilo, error ->
            try {
                // Falls back to the class's simple name when the message is null.
                registrar("error", "Crash: ${error.message ?: error.javaClass.simpleName}",
                    "Hilo: ${hilo.name}\n${stackAText(error)}")
                Thread.sleep(600) // darle tiempo a que salga el evento por la red
            } catch (e: Exception) {
                // ignorar
            }
            // When no earlier handler was installed, nothing runs after logging.
            handlerAnterior?.uncaughtException(hilo, error)
        }

        // Caídas/recuperaciones de internet en el celular.
        registrarCambiosDeRed(ctx)
    }

    /** Registra un evento en el monitor. Nunca lanza. */
    fun registrar(tipo: String, mensaje: String, detalle: String = "") {
        try {
            val ev = hashMapOf<String, Any>(
                "ts" to System.currentTimeMillis(),
                "fecha" to isoAhora(),
                "origen" to "app",
                "tipo" to tipo,
                "mensaje" to recortar(mensaje, 600),
                "detalle" to recortar(detalle, 3000),
                "dispositivo" to infoDispositivo,
                "versionApp" to versionApp,
                "usuario" to usuarioActual(),
            )
            // The returned task is not awaited, so this returns before the write completes; the
            // catch only covers errors thrown synchronously.
            FirebaseFirestore.getInstance().collection("errores").add(ev)
        } catch (e: Exception) {
            // ignorar
        }
    }

    /** Capturar un Throwable con nombre de operación (para usar en catch). */
    fun registrarFalloFuncion(nombreFuncion: String, error: Throwable) {
        // Las cancelaciones (coroutines/Compose) no son caídas reales: no se reportan.
        val nombreError = try { error.javaClass.simpleName } catch (e: Exception) { "" }
        val textoCompleto = try {
            ("$nombreError ${error.message ?: ""}").lowercase()
        } catch (e: Exception) { "" }
        // The text is already lowercased, so these phrases must be lowercase. The class-name check
        // is case-insensitive and matches any name containing it.
        if (nombreError.contains("CancellationException", true) ||
            textoCompleto.contains("left the composition") ||
            textoCompleto.contains("job was cancelled") ||
            textoCompleto.contains("coroutine scope left")
        ) return

        // The result is "Name: message", or just "Name" when the message is null or blank.
        val detalle = try {
            val mensaje = error.message?.takeIf { it.isNotBlank() }
            if (mensaje != null) "$nombreError: $mensaje" else nombreError
        } catch (e: Exception) { "desconocido" }
        // Si es típico de "sin internet", lo avisamos así directamente.
        val pareceSinInternet = "unknownhostexception" in textoCompleto || "unable to resolve host" in textoCompleto ||
            "no address associated" in textoCompleto || "failed to connect" in textoCompleto || "timeout" in textoCompleto
        // Matches the lowercased class name too, so any exception whose name contains "timeout"
        // lands here. This branch sends no stack trace.
        if (pareceSinInternet) {
            registrar("caida", "Sin internet en el celular (al usar '$nombreFuncion')",
                "El teléfono no pudo contactar el servidor, casi seguro por falta de conexión en ese momento.\nError: $detalle")
        } else {
            registrar("caida", "Falló la función '$nombreFuncion'", "Error: $detalle\n${stackAText(error)}")
        }
    }

    /** Detecta caídas y vueltas de internet en el celular. Nunca lanza. */
    private fun registrarCambiosDeRed(ctx: Context) {
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            // onAvailable also fires right after registration when a default network already
            // exists: only a network that comes after none counts as a recovery.
            var conRed = cm.activeNetwork != null
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (!conRed) registrar("recuperacion", "Volvió la conexión en el celular",
                        "El teléfono recuperó acceso a internet.")
                    conRed = true
                }
                override fun onLost(network: Network) {
                    conRed = false
                    registrar("caida", "Se perdió la conexión en el celular",
                        "El teléfono quedó sin internet.")
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { /* no-op */ }
            }
            // Registered on every init call and never unregistered; calling init twice doubles the
            // events.
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // ignorar
        }
    }

    private fun usuarioActual(): String {
        return try {
            // Before init there is no context, so this gives "sin sesión".
            val ctx = appCtx ?: return "sin sesión"
            val dni = SesionLocal.dni(ctx)
            if (dni.isNullOrBlank()) return "sin sesión (anónimo)"
            val nombre = try { SesionLocal.nombre(ctx) } catch (e: Exception) { null }
            // Gives "<nombre> (DNI <dni>)", or "DNI <dni>" when the name is missing or blank.
            if (nombre.isNullOrBlank()) "DNI $dni" else "$nombre (DNI $dni)"
        } catch (e: Exception) { "sin sesión" }
    }

    private fun stackAText(t: Throwable): String = try {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        sw.toString()
    } catch (e: Exception) { t.message ?: "(sin stack)" }

    private fun isoAhora(): String = try {
        // The literal 'Z' is correct only because the zone is set to UTC next. A new formatter on
        // each call avoids sharing a SimpleDateFormat between the crash and network-callback
        // threads.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.format(Date())
    } catch (e: Exception) { "" }

    private fun recortar(s: String?, max: Int): String {
        val t = s ?: ""
        // A null string gives ""; a 3500-character detail keeps its first 3000.
        return if (t.length > max) t.substring(0, max) else t
    }
}
