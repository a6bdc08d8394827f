package com.talretec.libertycredit.ui.screens

private object SinAccionDos : () -> Unit {
    /**
     * Callback that intentionally does nothing when invoked.
     */
    override fun invoke() {}
}
