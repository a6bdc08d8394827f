package com.talretec.libertycredit

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

// Se persiste la conversación del chat con Libi, pero solo durante 30 minutos.
// Pasado ese tiempo (contados desde el último guardado), la conversación
// guardada se ignora. Cada guardado mueve la ventana de 30 min.
object ChatLibiStore {
    private const val ARCHIVO = "chat_libi"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val VENTANA_MS = 30 * 60 * 1000L

    private fun prefs(c: Context) =
        c.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    // Si hay una conversación guardada dentro de la ventana de 30 min,
    // la devuelve. Si no hay nada guardado, ya expiró o no se puede leer,
    // devuelve null.
    fun cargarSiVigente(c: Context): List<MensajeChat>? {
        val ts = prefs(c).getLong("ts", 0L)
        // A ts of 0 means nothing was saved or it was cleared. The check is strict, so a load
        // exactly 30 minutes after saving still counts as current.
        if (ts == 0L || System.currentTimeMillis() - ts > VENTANA_MS) return null
        val json = prefs(c).getString("mensajes", null) ?: return null
        return try {
            val arr = JSONArray(json)
            val lista = ArrayList<MensajeChat>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // "operador" is read with a default, so entries saved without it load as false.
                lista.add(MensajeChat(o.getBoolean("libi"), o.getString("texto"), o.optBoolean("operador", false)))
            }
            // An empty saved list is treated the same as nothing saved.
            if (lista.isEmpty()) null else lista
        } catch (e: Exception) { null }
    }

    fun guardar(c: Context, mensajes: List<MensajeChat>) {
        val arr = JSONArray()
        for (m in mensajes) {
            arr.put(JSONObject().apply {
                put("libi", m.deLibi); put("texto", m.texto); put("operador", m.esOperador)
            })
        }
        // One edit writes both keys, so the messages and their timestamp stay in step.
        prefs(c).edit()
            .putString("mensajes", arr.toString())
            .putLong("ts", System.currentTimeMillis())
            .apply()
    }

    fun limpiar(c: Context) {
        prefs(c).edit().clear().apply()
    }
}
