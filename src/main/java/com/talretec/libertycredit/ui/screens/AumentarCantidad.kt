/*
 * Callback that steps the shared cantidad state up by one.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class AumentarCantidad(private val cuotasRestantes: Int, private val cantidad: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // Capped at cuotasRestantes, so a value of 3 with 3 remaining stays 3.
        if (cantidad.value < cuotasRestantes) cantidad.value++
    }
}
