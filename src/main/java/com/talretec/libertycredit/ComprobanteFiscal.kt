package com.talretec.libertycredit

// ---------------- Comprobante fiscal ----------------
data class ComprobanteFiscal(val tipo: String, val letra: String, val numero: String, val fecha: String, val cae: String, val total: Double)
