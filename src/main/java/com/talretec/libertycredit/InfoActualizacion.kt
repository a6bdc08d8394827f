package com.talretec.libertycredit

// ---------------- Actualización disponible de la app ----------------
data class InfoActualizacion(val hayNueva: Boolean, val url: String, val obligatoria: Boolean)
