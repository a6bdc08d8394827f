/*
 * A no-argument callback that captures a coroutine scope, shared states and request details at
 * construction, then passes all of them unchanged to firmarConClave each time it is invoked.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FirmarConClaveAction(
    private val scope: CoroutineScope,
    private val claveFirma: MutableState<String>,
    private val error: MutableState<String>,
    private val enviando: MutableState<Boolean>,
    private val dni: String,
    private val pedirClave: MutableState<Boolean>,
    private val nombre: String,
    private val montoNum: Double,
    private val cuotasNum: Int,
    private val contrato: String,
    private val dispositivo: String,
    private val motivo: MutableState<String>,
    private val enviado: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so their order must match firmarConClave's parameters;
        // several share a type (String or MutableState<String>), so swapping them would still
        // compile.
        firmarConClave(
            scope, claveFirma, error, enviando, dni, pedirClave,
            nombre, montoNum, cuotasNum, contrato, dispositivo, motivo, enviado
        )
    }
}
