package com.talretec.libertycredit

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * BIOMETRIC_WEAK accepts class 2 biometrics as well as strong ones.
 */
object Biometria {

    private const val TIPO = BIOMETRIC_WEAK
    private const val CRED = DEVICE_CREDENTIAL

    /**
     * true si el equipo permite autenticación con biometría.
     */
    fun disponible(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(TIPO) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * true si el equipo puede firmar con biometría o con cualquier método de bloqueo del
     * dispositivo: PIN, patrón o contraseña.
     */
    fun disponibleFirma(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        return bm.canAuthenticate(TIPO) == BiometricManager.BIOMETRIC_SUCCESS ||
            bm.canAuthenticate(CRED) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Resuelve el FragmentActivity desde un Context de Compose (subiendo los
     * ContextWrapper).
     */
    fun actividad(context: Context): FragmentActivity? {
        // BiometricPrompt needs a FragmentActivity. Compose contexts can be wrapped, so unwrap
        // baseContext until one is found or the chain ends.
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * Pide la huella al usuario. onOk si reconoció la huella, onError si falló
     * o no se pudo abrir el diálogo.
     */
    fun pedir(
        context: Context,
        titulo: String,
        subtitulo: String,
        onOk: () -> Unit,
        onError: (String) -> Unit
    ) {
        val activity = actividad(context)
        if (activity == null) { onError("No se pudo abrir la huella."); return }

        val ejecutor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, ejecutor, object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden. A rejected finger leaves the prompt open
            // for another try instead of calling onError.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
            // Cancel, the negative button and lockout all arrive here. errorCode is dropped, so
            // callers only get the text.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { onError(errString.toString()) }
        })

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titulo)
            .setSubtitle(subtitulo)
            .setNegativeButtonText("Usar clave")
            .setAllowedAuthenticators(TIPO)
            .build()
        prompt.authenticate(info)
    }

    /**
     * Pide confirmar la identidad antes de firmar. En Android 11+ con biometría y
     * credencial disponibles, el diálogo del sistema acepta ambas; si solo hay biometría,
     * muestra la huella con botón Cancelar; si no, solo PIN/patrón/contraseña del celular.
     *
     * Reporta el método usado (onOk(metodo)): "dispositivo" o "huella".
     * Devuelve "sin_metodo" por onError si el celular no tiene ningún método disponible.
     */
    fun pedirFirma(
        context: Context,
        titulo: String,
        subtitulo: String,
        onOk: (metodo: String) -> Unit,
        onError: (String) -> Unit
    ) {
        val activity = actividad(context)
        if (activity == null) { onError("No se pudo abrir la firma."); return }

        val bm = BiometricManager.from(activity)
        val soportaBio = bm.canAuthenticate(TIPO) == BiometricManager.BIOMETRIC_SUCCESS
        val soportaCred = bm.canAuthenticate(CRED) == BiometricManager.BIOMETRIC_SUCCESS
        // "sin_metodo" is a code for callers to check, not a message to show.
        if (!soportaBio && !soportaCred) { onError("sin_metodo"); return }

        val ejecutor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, ejecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Only the combined branch can return the device-credential type. Any other
                // success is reported as "huella".
                val metodo = if (result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
                    "dispositivo" else "huella"
                onOk(metodo)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { onError(errString.toString()) }
        })

        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titulo)
            .setSubtitle(subtitulo)

        // setNegativeButtonText must not be used together with DEVICE_CREDENTIAL, so only the
        // biometric-only branch sets it.
        when {
            soportaBio && soportaCred && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // Android 11+: combina los dos factores → el diálogo nativo trae "Usar PIN".
                builder.setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            }
            soportaBio -> {
                // Android 10 (API 29) o anterior, o solo biometría: huella con botón Cancelar.
                builder.setAllowedAuthenticators(BIOMETRIC_WEAK)
                // The Cancel text is what onError receives when the user taps it.
                builder.setNegativeButtonText("Cancelar")
            }
            else -> {
                // Solo PIN/patrón/contraseña (sin huella disponible).
                builder.setAllowedAuthenticators(DEVICE_CREDENTIAL)
            }
        }

        prompt.authenticate(builder.build())
    }
}
