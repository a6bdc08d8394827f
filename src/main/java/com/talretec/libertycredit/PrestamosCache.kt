/*
 * Process-wide mutable singleton holding the current loan list and discount settings.
 */
package com.talretec.libertycredit

object PrestamosCache {
    var lista: List<PrestamoApp> = emptyList()

    // Estado del descuento
    var descuentoActivo: Boolean = false
    var descuentoPct: Double = 0.0

    /**
     * Scans lista in order and returns the first match, or null if no id matches.
     */
    fun porId(id: String): PrestamoApp? = lista.find { it.id == id }
}
