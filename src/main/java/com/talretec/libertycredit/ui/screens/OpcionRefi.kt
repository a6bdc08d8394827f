/*
 * Immutable refinancing option pairing a plazo with its cuota, total and intereses.
 */
package com.talretec.libertycredit.ui.screens

data class OpcionRefi(
    val plazo: Int,
    val cuota: Double,
    val total: Double,
    val intereses: Double
)
