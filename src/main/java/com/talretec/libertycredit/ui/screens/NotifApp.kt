/*
 * Immutable notification record with a read flag and a Long-typed fecha value.
 */
package com.talretec.libertycredit.ui.screens

data class NotifApp(
    val id: String,
    val tipo: String,
    val titulo: String,
    val cuerpo: String,
    val prestamoId: String,
    val motivo: String,
    val leida: Boolean,
    val fecha: Long
)
