/*
 * A () -> Unit callback whose invoke does nothing when called.
 */
package com.talretec.libertycredit.ui.screens

private object SinAccion : () -> Unit {
    override fun invoke() {}
}
