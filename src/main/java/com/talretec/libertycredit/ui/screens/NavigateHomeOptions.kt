/*
 * Navigation option that pops the back stack up to the "home" route, removing that entry as well.
 */
package com.talretec.libertycredit.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object NavigateHomeOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navbuild: NavOptionsBuilder) {
        navbuild.popUpTo("home", PopUpToInclusive)
    }
}
