package com.talretec.libertycredit

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.talretec.libertycredit.ui.Navegacion
import com.talretec.libertycredit.ui.screens.rutaNotificacion
import com.talretec.libertycredit.ui.theme.LibertyCreditTheme

/**
 * Única actividad. Un aviso push tocado la abre con sus extras (tipo, prestamoId, motivo):
 * su ruta es la rutaInicial a la que va la pantalla de bloqueo al desbloquear.
 */
class MainActivity : FragmentActivity() {
    private var rutaInicial by mutableStateOf<String?>(null)
    // Cada aviso nuevo arma de nuevo la navegación, que vuelve a pasar por el bloqueo.
    private var avisos by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rutaInicial = rutaDeAviso(intent)
        avisos = savedInstanceState?.getInt("avisos") ?: 0
        setContent {
            LibertyCreditTheme {
                key(avisos) { Navegacion(rutaInicial) }
            }
        }
    }

    // Guardado para que una rotación encuentre la misma navegación (y su estado) que antes.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("avisos", avisos)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val ruta = rutaDeAviso(intent) ?: return
        rutaInicial = ruta
        avisos++
    }

    private fun rutaDeAviso(i: Intent): String? =
        rutaNotificacion(i.getStringExtra("tipo").orEmpty(), i.getStringExtra("prestamoId").orEmpty(), i.getStringExtra("motivo").orEmpty())
}
