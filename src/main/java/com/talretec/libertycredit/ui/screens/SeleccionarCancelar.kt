/*
 * Callback that sets the shared modo state to "cancelar", replacing any earlier mode.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class SeleccionarCancelar(private val modo: MutableState<String>) : () -> Unit {
    override fun invoke() {
        modo.value = "cancelar"
    }
}
