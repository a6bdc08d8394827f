/*
 * Pop-up option that also removes the target destination itself from the back stack.
 */
package com.talretec.libertycredit.ui.screens

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popupTo: PopUpToBuilder) {
        popupTo.inclusive = true
    }
}
