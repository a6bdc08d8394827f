package com.talretec.libertycredit

// Un pago, con su comprobante fiscal si lo tiene.
data class PagoApp(
    val nro: Int,
    val concepto: String,
    val monto: Double,
    val fecha: String,
    val medio: String,
    val comprobante: ComprobanteFiscal? = null,
    // Rango de cuotas cubiertas por este pago; 0 si no se informa.
    val desde: Int = 0,
    val hasta: Int = 0
)
