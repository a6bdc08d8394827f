/*
 * Callback that sets pedirClave to false and empties claveFirma, both through the shared states it
 * holds.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class ReiniciarClaveAction(
    private val pedirClave: MutableState<Boolean>,
    private val claveFirma: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pedirClave.value = false; claveFirma.value = ""
    }
}
