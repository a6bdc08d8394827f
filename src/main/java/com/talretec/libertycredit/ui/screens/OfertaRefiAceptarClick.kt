package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Closes the confirmation dialog and accepts the selected refinancing option.
class OfertaRefiAceptarClick(private val mostrarConfirm: MutableState<Boolean>, private val scope: CoroutineScope, private val seleccion: MutableState<Int>, private val opciones: MutableState<List<OpcionRefi>>, private val aceptando: MutableState<Boolean>, private val error: MutableState<String>, private val dni: String, private val ofertaId: MutableState<String>, private val nuevaCuota: MutableState<Double>, private val nuevoPlazo: MutableState<Int>, private val listoNuevoPlan: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            // Hidden first, so the dialog is already closed when aceptar starts and stays closed
            // whatever it reports through error.
            mostrarConfirm.value = false
            // Passes the state holders, not their values, so aceptar reads the current selection
            // and writes results back.
            aceptar(scope, seleccion, opciones, aceptando, error, dni, ofertaId, nuevaCuota, nuevoPlazo, listoNuevoPlan)
        }
    }
