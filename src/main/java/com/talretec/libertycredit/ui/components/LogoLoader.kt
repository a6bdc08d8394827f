/*
 * Supplies a loading indicator that draws Libi fixed in the PENSANDO state, passing through the
 * caller's modifier and size, which is 120 dp unless given.
 */
package com.talretec.libertycredit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Libi "pensando" — wrapper de `Libi(estado = PENSANDO)`.
 */
@Composable
fun LogoLoader(modifier: Modifier = Modifier, size: Dp = 120.dp) {
    Libi(estado = LibiEstado.PENSANDO, tamano = size, modifier = modifier)
}
