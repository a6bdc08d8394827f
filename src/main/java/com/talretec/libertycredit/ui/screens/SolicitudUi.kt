package com.talretec.libertycredit.ui.screens

/** Datos de una solicitud de crédito para la interfaz. */
internal data class SolicitudUi(
    val monto: Double, val cuotas: Int, val motivo: String, val estado: String,
    val motivoRechazo: String, val montoAprobado: Double, val cuotasAprobadas: Int,
    val pedidoEn: Long
)
