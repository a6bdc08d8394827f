/*
 * Callback that raises the shared nuevoPlazo by one and leaves it at 36 once it gets there.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class AumentarPlazo(private val nuevoPlazo: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        if (nuevoPlazo.value < 36) nuevoPlazo.value++
    }
}
