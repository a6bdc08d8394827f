/*
 * Callback that writes each string it receives into the shared claveFirma state, replacing its
 * previous value.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class ActualizarClaveFirma(
    private val claveFirma: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        claveFirma.value = it
    }
}
