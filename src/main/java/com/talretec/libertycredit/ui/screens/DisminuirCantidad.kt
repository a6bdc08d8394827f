/*
 * Callback that lowers the shared cantidad state by one, never below 1.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class DisminuirCantidad(private val cantidad: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        if (cantidad.value > 1) cantidad.value--
    }
}
