/*
 * Shows the entry screen for a user with no session: the logo, a slogan and two full-width buttons
 * over a dark vertical gradient. It keeps no state of its own. Each button only pushes a route
 * onto the NavController, so the back button returns to this screen.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.R
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue

/** Primera pantalla sin sesión: ingresar o crear una cuenta. */
@Composable
fun BienvenidaScreen(nav: NavController) {
    // Centered arrangement keeps the logo, text and buttons together as one block in the middle of
    // the screen. The 28 dp padding keeps the buttons away from the edges.
    Column(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The same logo drawable that Libi animates, shown here static at 140 dp.
        Image(painterResource(R.drawable.logo_liberty), contentDescription = "Liberty Credit",
            modifier = Modifier.size(140.dp))
        Spacer(Modifier.height(16.dp))
        Text("Tu crédito, simple y desde el teléfono.", color = TextoTenue, fontSize = 15.sp,
            textAlign = TextAlign.Center)
        // The 48 dp gap, three times the one above, separates the slogan from the action buttons.
        Spacer(Modifier.height(48.dp))
        // Filled gold button for the main action. navigate pushes "login" without popping this
        // screen.
        Button(
            onClick = { nav.navigate("login") },
            modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)
        ) { Text("Ingresar", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(14.dp))
        // Outlined twin of the button above, with the same size and shape, pushing "registro".
        OutlinedButton(
            onClick = { nav.navigate("registro") },
            modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Crema)
        ) { Text("Crear cuenta", fontWeight = FontWeight.Bold) }
    }
}
