package com.talretec.libertycredit.ui.components

/**
 * Tarjeta de promoción.
 */
data class BannerApp(
    val id: String,
    val titulo: String,
    val texto: String,
    val fondoTipo: String,
    val imagenUrl: String,
    val videoUrl: String,
    val colorA: String,
    val colorB: String,
    val accion: String,
    val textoBoton: String,
    val tipoDestino: String,
    val linkExterno: String,
    val mostrarLogo: Boolean,
)
