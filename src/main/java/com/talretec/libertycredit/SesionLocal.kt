/*
 * Keeps the logged-in user's DNI, name and biometric opt-in in a private preferences file; a
 * stored DNI is what marks an account as present.
 */
package com.talretec.libertycredit

import android.content.Context
import android.content.SharedPreferences

object SesionLocal {
    private const val ARCHIVO = "sesion_liberty"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    fun guardar(c: Context, dni: String, nombre: String) =
        prefs(c).edit().putString("dni", dni).putString("nombre", nombre).apply()

    fun dni(c: Context): String? = prefs(c).getString("dni", null)
    fun nombre(c: Context): String = prefs(c).getString("nombre", "") ?: ""

    fun activarBiometrico(c: Context) = prefs(c).edit().putBoolean("bio", true).apply()
    fun biometricoActivado(c: Context): Boolean = prefs(c).getBoolean("bio", false)

    fun hayCuenta(c: Context): Boolean = dni(c) != null
    /**
     * Clears every key, so the biometric opt-in is reset along with the session.
     */
    fun cerrar(c: Context) = prefs(c).edit().clear().apply()
}
