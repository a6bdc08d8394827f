/*
 * Holds the string keys for the app's screens as compile-time constants, so code that navigates or
 * declares a destination can share one value instead of repeating a literal.
 */
package com.talretec.libertycredit.ui

/**
 * Rutas/pantallas disponibles en la app.
 */
object Rutas {
    const val BIENVENIDA = "bienvenida"
    const val LOGIN = "login"
    const val REGISTRO = "registro"
    const val HOME = "home"
    const val DETALLE = "detalle"
    const val PAGAR = "pagar"
    const val SOLICITAR = "solicitar"
    const val VERIFICACION = "verificacion"
    /**
     * Multiword values use camelCase; the string is the key itself, so editing it changes the
     * route.
     */
    const val VALIDAR_IDENTIDAD = "validarIdentidad"
    const val BLOQUEO = "bloqueo"
    const val AYUDA = "ayuda"
    const val MIS_CREDITOS = "misCreditos"
    const val NOTIFICACIONES = "notificaciones"
    const val OFERTA_REFI = "ofertaRefi"
}
