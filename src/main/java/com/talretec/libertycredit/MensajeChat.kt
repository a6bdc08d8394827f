package com.talretec.libertycredit

// Un mensaje del chat: deLibi indica si es del bot Libi y esOperador si lo envió un operador
data class MensajeChat(val deLibi: Boolean, val texto: String, val esOperador: Boolean = false)
