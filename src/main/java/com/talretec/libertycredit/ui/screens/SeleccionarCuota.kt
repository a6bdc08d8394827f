/*
 * Callback that sets modo to "cuota" and resets cantidad to 1, so the count restarts at one on
 * each selection.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class SeleccionarCuota(private val modo: MutableState<String>, private val cantidad: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        modo.value = "cuota"
        cantidad.value = 1
    }
}
