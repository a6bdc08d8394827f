/*
 * Holds one loan's data with read-only fields: amounts and installment counts, the
 * tieneProxima/prox* group, and lists of CuotaApp, DepositoApp and PagoApp entries.
 */
package com.talretec.libertycredit

/**
 * All five trailing parameters, from judicializado through pagos, have defaults, so callers may
 * leave them out.
 */
data class PrestamoApp(
    val id: String,
    val estado: String,
    val fecha: String,
    val totalCuotas: Int,
    val cuotasPagadas: Int,
    val montoTotal: Double,
    val montoPagado: Double,
    val saldo: Double,
    val tieneProxima: Boolean,
    val proxNro: Int,
    val proxVenc: String,
    val proxMonto: Double,
    val cronograma: List<CuotaApp>,
    val judicializado: Boolean = false,
    val depositos: List<DepositoApp> = emptyList(),
    val montoPedido: Double = 0.0,
    val fechaPedido: String = "",
    val pagos: List<PagoApp> = emptyList()
)
