/*
 * Callable object usable wherever a no-argument () -> Unit callback is expected.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

// Dismisses the confirmation dialog.
class OfertaRefiCerrarConfirm(private val mostrarConfirm: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            // Only this flag changes.
            mostrarConfirm.value = false
        }
    }
