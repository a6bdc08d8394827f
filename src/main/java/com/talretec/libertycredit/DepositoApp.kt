/*
 * Holds one deposit's id, date, amount and note; estadoComprobante defaults to empty when not
 * given.
 */
package com.talretec.libertycredit

data class DepositoApp(val id: String, val fecha: String, val monto: Double, val nota: String, val estadoComprobante: String = "")
