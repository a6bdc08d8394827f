/*
 * Callback that lowers nuevoPlazo by one, so a value of 1 stays 1.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState

internal class DisminuirPlazo(private val nuevoPlazo: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        if (nuevoPlazo.value > 1) nuevoPlazo.value--
    }
}
