/*
 * Defines the app's fixed palette and wraps content in a dark Material 3 color scheme built from
 * it. Screens can use the named colors directly or read them from MaterialTheme. Only a dark
 * scheme is defined here.
 */
package com.talretec.libertycredit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ---------------- Colores de Liberty Credit ----------------
val Dorado = Color(0xFFD4A24A)
val Oliva = Color(0xFF4F5337)
val OlivaOscuro = Color(0xFF2C2410)
val FondoOscuro = Color(0xFF1E1F14)
val SuperficieOscura = Color(0xFF2B2B20)
val Crema = Color(0xFFF3E9D2)
val TextoClaro = Color(0xFFE6E0CC)
val TextoTenue = Color(0xFFA9A68E)

@Composable
fun LibertyCreditTheme(contenido: @Composable () -> Unit) {
    // Roles not set here keep darkColorScheme's default colors.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Dorado, onPrimary = OlivaOscuro, secondary = Oliva, onSecondary = Crema,
            background = FondoOscuro, onBackground = Crema, surface = SuperficieOscura, onSurface = Crema,
            onSurfaceVariant = TextoTenue
        ),
        content = contenido
    )
}
