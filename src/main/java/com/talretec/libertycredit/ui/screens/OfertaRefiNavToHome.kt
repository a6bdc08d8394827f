package com.talretec.libertycredit.ui.screens

import androidx.navigation.NavOptionsBuilder

// Navigation options that pop the back stack up to the "home" route.
object OfertaRefiNavToHome : (NavOptionsBuilder) -> Unit {
        override fun invoke(navOptions: NavOptionsBuilder) {
            // popUpTo without inclusive leaves the home entry itself on the stack.
            navOptions.popUpTo("home")
        }
    }
