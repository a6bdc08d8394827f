/*
 * Callback that passes d.cuit, labelled "CUIT", to copiar with the clipboard and context given at
 * construction.
 */
package com.talretec.libertycredit.ui.screens

import android.content.Context

import androidx.compose.ui.platform.ClipboardManager

internal class CopiarCuit(private val d: DatosPago, private val portapapeles: ClipboardManager, private val context: Context) : () -> Unit {
    override fun invoke() {
        copiar(portapapeles, context, d.cuit, "CUIT")
    }
}
