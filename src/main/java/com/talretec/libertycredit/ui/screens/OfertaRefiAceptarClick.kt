package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Closes the confirmation dialog and accepts the selected refinancing option.
class OfertaRefiAceptarClick(private val mostrarConfirmDelegate: MutableState<Boolean>, private val scope: CoroutineScope, private val seleccionDelegate: MutableState<Int>, private val opcionesDelegate: MutableState<List<OpcionRefi>>, private val aceptandoDelegate: MutableState<Boolean>, private val errorDelegate: MutableState<String>, private val dni: String, private val ofertaIdDelegate: MutableState<String>, private val nuevaCuotaDelegate: MutableState<Double>, private val nuevoPlazoDelegate: MutableState<Int>, private val listoNuevoPlanDelegate: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            // Hidden first, so the dialog is already closed when aceptar starts and stays closed
            // whatever it reports through errorDelegate.
            mostrarConfirmDelegate.value = false
            // Passes the state holders, not their values, so aceptar reads the current selection
            // and writes results back.
            aceptar(scope, seleccionDelegate, opcionesDelegate, aceptandoDelegate, errorDelegate, dni, ofertaIdDelegate, nuevaCuotaDelegate, nuevoPlazoDelegate, listoNuevoPlanDelegate)
        }
    }
