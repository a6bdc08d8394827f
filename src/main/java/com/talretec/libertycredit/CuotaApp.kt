/*
 * Holds one installment: number, due date, amount, paid and advanced flags, and interest, which
 * defaults to zero.
 */
package com.talretec.libertycredit

data class CuotaApp(val nro: Int, val vencimiento: String, val monto: Double, val pagada: Boolean, val adelantada: Boolean = false, val interes: Double = 0.0)
