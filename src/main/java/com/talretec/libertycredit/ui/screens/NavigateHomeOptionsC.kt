package com.talretec.libertycredit.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object NavigateHomeOptionsC : (NavOptionsBuilder) -> Unit {
    override fun invoke(navbuild: NavOptionsBuilder) {
        // Pops the back stack up to and including "home" before navigating.
        navbuild.popUpTo("home", PopUpToInclusiveC)
    }
}
