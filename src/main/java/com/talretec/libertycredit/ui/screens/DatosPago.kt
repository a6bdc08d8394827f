/*
 * Immutable record of account holder, bank and transfer identifiers, plus a QR address.
 */
package com.talretec.libertycredit.ui.screens

data class DatosPago(
    val titular: String,
    val banco: String,
    val cuenta: String,
    val cbu: String,
    val alias: String,
    val cuit: String,
    val qrUrl: String
)
