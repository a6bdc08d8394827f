/*
 * Runs the help chat: the client writes to the assistant through the callable function
 * "asistenteLibi" and can be handed over to a human representative through a support ticket. Every
 * message lives in one observable list, which is restored from ChatLibiStore on entry and saved
 * back after each change. Two loops run while the screen is shown: one closes an idle
 * conversation, and the other polls "getMisTickets" every 8 s to pull in representative replies.
 * enviarTexto sends each message to the active ticket or to the assistant. corteLibi marks the
 * index from which the history goes to the assistant, and ultimaActividad, ticketActivo and
 * cargando steer both loops.
 */
package com.talretec.libertycredit.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.talretec.libertycredit.ChatLibiStore
import com.talretec.libertycredit.MensajeChat
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.components.CharlaEscribiendo
import com.talretec.libertycredit.ui.components.Libi
import com.talretec.libertycredit.ui.components.LibiEstado
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Greeting shown as the only message when nothing is restored, and again when a closed
 * conversation restarts.
 */
private const val SALUDO = "¡Hola! Soy Libi, tu asistente de Liberty Credit. ¿En qué te puedo ayudar? Puedo explicarte cómo pagar, cuándo vence tu cuota, cómo pedir o refinanciar un crédito, y más."

@Composable
fun AyudaScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lista = rememberLazyListState()
    // Built once per visit: a non-null result from ChatLibiStore.cargarSiVigente is used as the
    // starting list, otherwise the list holds only the greeting. Because it is a snapshot list,
    // each add or clear recomposes the LazyColumn and re-keys the scroll effect.
    val mensajes = remember {
        val guardada = ChatLibiStore.cargarSiVigente(context)
        mutableStateListOf<MensajeChat>().apply {
            if (guardada != null) addAll(guardada) else add(MensajeChat(true, SALUDO))
        }
    }
    var entrada by remember { mutableStateOf("") }
    // True while a send is in flight. It blocks further sends, pauses the inactivity close,
    // switches the header to "escribiendo…" and shows the typing bubble.
    var cargando by remember { mutableStateOf(false) }
    // Cuando el cliente escala a un representante, su ticketId queda activo
    var ticketActivo by remember { mutableStateOf<String?>(null) }

    // Conversación vigente desde este punto. Los mensajes anteriores se conservan
    // (visibles) pero no se envían a la IA.
    var corteLibi by remember { mutableStateOf(0) }
    // Control de inactividad: si no hay actividad durante un rato, Libi se despide sola
    // y cierra el chat.
    var ultimaActividad by remember { mutableStateOf(System.currentTimeMillis()) }
    // Set only by the inactivity loop. The next enviarTexto sees it, wipes the list and starts
    // over from the greeting.
    var conversacionCerrada by remember { mutableStateOf(false) }

    // Despedida por inactividad: 3 minutos sin actividad → Libi se despide y cierra el chat.
    val DESPEDIDA = "Como pasó un tiempito sin actividad, cierro esta conversación. ¡Cuando me necesites, escribime de nuevo y arrancamos otra! 😊"
    // 3 × 60,000 = 180,000 ms. The loop checks every 15 s, so the close lands between 180 and 195
    // s after the last activity.
    val INACTIVIDAD_MS = 3 * 60_000L
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000L)
            // size > 1 keeps a lone greeting from being closed, and a non-null ticketActivo keeps
            // the chat open while a representative is expected to answer.
            if (!conversacionCerrada && !cargando && ticketActivo == null && mensajes.size > 1
                && System.currentTimeMillis() - ultimaActividad >= INACTIVIDAD_MS
            ) {
                conversacionCerrada = true
                mensajes.add(MensajeChat(true, DESPEDIDA))
                ChatLibiStore.guardar(context, mensajes)
                // The cut is placed after the farewell, so none of the closed conversation is
                // later sent as history.
                corteLibi = mensajes.size // nuevo corte
            }
        }
    }

    // Sondea cada 8 s los tickets del cliente para traer las respuestas del representante.
    // Se detiene al salir de la pantalla (LaunchedEffect se cancela).
    LaunchedEffect(Unit) {
        // Without a stored DNI the effect returns at once, so no ticket polling happens during
        // this visit.
        val dni = SesionLocal.dni(context) ?: ""
        if (dni.isEmpty()) return@LaunchedEffect
        // Expects a list of maps with "de" and "texto" keys. A value that is not a list, and
        // entries that are not maps, are not from "operador" or lack a string text, are skipped.
        fun agregarOperador(raw: Any?) {
            // Counts each text's occurrences within this single call only, so the counts start
            // over on every poll.
            val veces = mutableMapOf<String, Int>()
            (raw as? List<*>)?.forEach { m ->
                val mm = m as? Map<*, *> ?: return@forEach
                if (mm["de"] != "operador") return@forEach
                val texto = mm["texto"] as? String ?: return@forEach
                // Each poll returns the whole ticket thread again. The n-th time a text appears
                // among the thread's operator messages, it is added only while the conversation
                // since the last cut shows it fewer than n times: the same reply sent twice shows
                // twice, and a reply of a ticket resolved before the cut doesn't hide it.
                val vez = veces.merge(texto, 1, Int::plus)!!
                // Example: the thread holds operator "Ok" twice and the conversation since the cut
                // already shows one. The first "Ok" gets vez=1 and 1 < 1 fails, while the second
                // gets vez=2 and 1 < 2 adds it, leaving two on screen.
                if (mensajes.drop(corteLibi).count { it.esOperador && it.texto == texto } < vez) {
                    mensajes.add(MensajeChat(true, texto, esOperador = true))
                    ChatLibiStore.guardar(context, mensajes)
                }
            }
        }
        // Never exits by itself. Any failure is logged and the loop still waits 8 s before polling
        // again.
        while (true) {
            try {
                val res = FirebaseFunctions.getInstance().getHttpsCallable("getMisTickets")
                    .call(hashMapOf("dni" to dni)).await()
                val mapa = res.data as? Map<*, *> ?: emptyMap<Any, Any>()
                val tickets = mapa["tickets"] as? List<*> ?: emptyList<Any>()
                // Only the first ticket in the returned list is examined. The "estado" and "id"
                // values fall back to "" and null when missing or not strings.
                val ultimo = tickets.firstOrNull() as? Map<*, *>
                val estadoUlt = ultimo?.get("estado") as? String ?: ""
                val tidUlt = ultimo?.get("id") as? String
                // Any other case, including a resolved ticket while no ticket is being tracked,
                // changes nothing, so a ticket resolved before this visit adds no closing notice.
                when {
                    // Hay una consulta viva: capturar el hilo.
                    ultimo != null && tidUlt != null && (estadoUlt == "abierto" || estadoUlt == "respondido") -> {
                        // An id already being tracked is kept. Replies are merged on every poll,
                        // and the counting in agregarOperador keeps them from being duplicated.
                        if (ticketActivo == null) ticketActivo = tidUlt
                        agregarOperador(ultimo["mensajes"])
                    }
                    // El ticket que estábamos siguiendo se resolvió:
                    // agregar la respuesta final y avisar que se cerró la consulta.
                    ultimo != null && tidUlt != null && estadoUlt == "resuelto" && ticketActivo != null -> {
                        agregarOperador(ultimo["mensajes"])
                        // Short form of the id: the first 8 characters in upper case, e.g.
                        // "ab12cd34ef56" → "AB12CD34".
                        val nroCorto = tidUlt.take(8).uppercase()
                        val avisoCierre = "Tu consulta #$nroCorto fue marcada como resuelta por el representante. " +
                            "Si necesitás algo más, escribime y con gusto te ayudo. 😊"
                        // Checks the whole list by exact text, so the same closing notice for the
                        // same ticket is added at most once.
                        if (mensajes.none { it.deLibi && it.texto == avisoCierre }) {
                            mensajes.add(MensajeChat(true, avisoCierre))
                            ChatLibiStore.guardar(context, mensajes)
                        }
                        ticketActivo = null
                        // La resolución cuenta como actividad: el cierre por inactividad corre desde acá.
                        ultimaActividad = System.currentTimeMillis()
                        // The cut moves past the notice, so the next question to the assistant
                        // starts with an empty history.
                        corteLibi = mensajes.size // nuevo corte: no reenviar este cierre a la IA
                    }
                }
            } catch (e: Exception) {
                Monitor.registrarFalloFuncion("getMisTickets · AyudaScreen", e)
            }
            delay(8_000L)
        }
    }

    // Adds and saves the client's message at once, then does the network work in a coroutine. It
    // routes the message to the open ticket or to the assistant and, when the assistant's reply
    // carries the transfer tag, opens a ticket.
    fun enviarTexto(texto: String) {
        val msg = texto.trim()
        // Blank input and sends made while another is in flight are ignored. The text is trimmed
        // before it is stored or sent.
        if (msg.isEmpty() || cargando) return
        // Si la sesión se cerró por inactividad, al volver a escribir empieza de cero (una charla nueva)
        if (conversacionCerrada) { mensajes.clear(); mensajes.add(MensajeChat(true, SALUDO)); corteLibi = 0; conversacionCerrada = false }
        // Resets the idle timer before the call, so the wait for a reply does not count toward the
        // 3 minutes.
        ultimaActividad = System.currentTimeMillis()
        mensajes.add(MensajeChat(false, msg))
        ChatLibiStore.guardar(context, mensajes)
        entrada = ""
        cargando = true
        // Every path out of this coroutine sets cargando back to false. Without that reset,
        // sending and the inactivity close would stay blocked.
        scope.launch {
            try {
                // Si hay una consulta con representante en curso, el mensaje va al equipo
                // en vez de a Libi. Si el operador ya la resolvió, cae al flujo normal (Libi).
                val dniCli = SesionLocal.dni(context) ?: ""
                // The message is first offered to the tracked ticket, and only a reply saying
                // "resuelto" lets it go on to the assistant.
                if (ticketActivo != null) {
                    try {
                        val rt = FirebaseFunctions.getInstance().getHttpsCallable("mensajeTicketCliente")
                            .call(hashMapOf("dni" to dniCli, "ticketId" to ticketActivo, "texto" to msg)).await()
                        val rtm = rt.data as? Map<*, *> ?: emptyMap<Any, Any>()
                        if (rtm["resuelto"] == true) {
                            ticketActivo = null
                            // size − 1 is the index of the client's message just added, so it
                            // opens the new conversation and the history sent with it is empty.
                            corteLibi = mensajes.size - 1 // arranca una conversación nueva desde este mensaje
                        } else {
                            // The message was delivered to the ticket and the assistant is not
                            // called. Any reply arrives later through the polling loop.
                            cargando = false
                            return@launch
                        }
                    } catch (e2: Exception) {
                        Monitor.registrarFalloFuncion("mensajeTicketCliente · AyudaScreen", e2)
                        mensajes.add(MensajeChat(true, "No se pudo enviar tu mensaje. Probá de nuevo."))
                        ChatLibiStore.guardar(context, mensajes)
                        cargando = false
                        return@launch
                    }
                }
                // Solo la conversación vigente (desde el último corte).
                val desdeCorte = if (corteLibi in 0..mensajes.size) mensajes.drop(corteLibi) else mensajes.toList()
                // Example: cut 0 and list [greeting, question1, reply1, question2] give, after
                // dropLast, three entries: model, user, model. takeLast keeps at most the 12
                // newest.
                val historial = desdeCorte
                    .dropLast(1).takeLast(12) // excluye el propio mensaje, que va aparte
                    .map { hashMapOf("rol" to (if (it.deLibi) "model" else "user"), "texto" to it.texto) }
                val datos = hashMapOf<String, Any>("mensaje" to msg, "historial" to historial, "dni" to dniCli)
                val res = FirebaseFunctions.getInstance().getHttpsCallable("asistenteLibi").call(datos).await()
                val mapa = res.data as? Map<*, *> ?: emptyMap<Any, Any>()
                // A missing or non-string "respuesta" becomes an apology shown as the assistant's
                // reply.
                val raw = mapa["respuesta"] as? String ?: "Perdón, no pude responder. Probá de nuevo."

                // Detecta la señal [TRANSFERIR] para escalar a un operador
                val transferir = raw.contains("[TRANSFERIR]")
                // Every occurrence of the tag is removed, e.g. "Te paso con alguien [TRANSFERIR]"
                // → "Te paso con alguien". A reply made only of the tag adds no bubble but still
                // triggers the transfer.
                val textoLimpio = raw.replace("[TRANSFERIR]", "").trim()
                if (textoLimpio.isNotEmpty()) mensajes.add(MensajeChat(true, textoLimpio))
                ultimaActividad = System.currentTimeMillis() // conversación con actividad
                ChatLibiStore.guardar(context, mensajes)

                // Si Libi decidió derivar → crea el ticket en soporte con el historial
                if (transferir) {
                    try {
                        val dni = SesionLocal.dni(context) ?: ""
                        val nombre = SesionLocal.nombre(context)
                        // Unlike the assistant history, this sends the whole visible list,
                        // including messages from before the cut.
                        val historialLibi = mensajes.map {
                            hashMapOf("deLibi" to it.deLibi, "texto" to it.texto)
                        }
                        val d = hashMapOf<String, Any>("dni" to dni, "nombre" to nombre, "origen" to "libi", "motivo" to "", "historialLibi" to historialLibi)
                        val rt = FirebaseFunctions.getInstance().getHttpsCallable("crearTicketAtencion").call(d).await()
                        val rtm = rt.data as? Map<*, *> ?: emptyMap<Any, Any>()
                        val tid = rtm["ticketId"] as? String
                        // With no id in the response, the tracked ticket is left as it was and the
                        // confirmation shows "#" with an empty number.
                        if (tid != null) ticketActivo = tid
                        val nroCorto = (tid ?: "").take(8).uppercase()
                        mensajes.add(MensajeChat(true, "Listo, te conecté con un representante de Liberty Credit. Tu número de consulta es #$nroCorto. Aguardá un momento que te van a responder por este mismo chat."))
                    } catch (e: Exception) {
                        Monitor.registrarFalloFuncion("crearTicketAtencion · AyudaScreen", e)
                        mensajes.add(MensajeChat(true, "No pude conectarte con un representante en este momento. Probá de nuevo en un ratito."))
                    }
                    ChatLibiStore.guardar(context, mensajes)
                }
            } catch (e: Exception) {
                // Reached when the assistant call or the steps after it throw. Failures of the
                // ticket calls are handled in their own catch blocks.
                mensajes.add(MensajeChat(true, "Uy, no pude responder ahora. Revisá tu conexión y probá de nuevo."))
                ChatLibiStore.guardar(context, mensajes)
            }
            cargando = false
        }
    }

    // Scroll al último mensaje
    LaunchedEffect(mensajes.size, cargando) {
        // Index mensajes.size is one past the last message, which is where the typing bubble sits
        // while cargando is true. Keying on cargando too makes it scroll when that bubble appears.
        lista.animateScrollToItem(mensajes.size)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))
    ) {
        // Encabezado
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back only pops the navigation stack. The conversation is already saved after each
            // change.
            IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Volver", tint = Dorado) }
            // Avatar de Libi + estado "escribiendo…" mientras piensa
            Libi(tamano = 48.dp, estado = if (cargando) LibiEstado.PENSANDO else LibiEstado.TRANQUILO, animado = true)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Libi", color = Dorado, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The subtitle follows cargando, like the avatar's state.
                Text(if (cargando) "escribiendo…" else "Tu asistente", color = TextoTenue, fontSize = 12.sp)
            }
        }

        // Lista de mensajes
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            state = lista,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Messages whose deLibi is false are the client's own: they go to the right with a
            // gold tint, and all others go to the left.
            itemsIndexed(mensajes) { _, m ->
                val yo = !m.deLibi
                // Burbuja con ancho máximo, alineada según quién escribe
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (yo) Arrangement.End else Arrangement.Start) {
                    Column(
                        Modifier
                            .widthIn(max = 320.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (yo) Dorado.copy(alpha = 0.25f) else OlivaOscuro)
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        val esOp = m.esOperador
                        // Title colour: full gold for a representative, 80% gold for the client,
                        // and dim text for the assistant.
                        val colTit = if (esOp) Dorado else if (yo) Dorado.copy(alpha = 0.8f) else TextoTenue
                        val colCuerpo = if (yo) Color.White else Color.White.copy(alpha = 0.9f)
                        Text(
                            when {
                                esOp -> "Atención al cliente"
                                // The client's name is read from SesionLocal for each bubble as it
                                // is composed.
                                yo -> SesionLocal.nombre(LocalContext.current)
                                else -> "Libi"
                            },
                            color = colTit, fontSize = 11.sp, fontWeight = FontWeight.Bold
                        )
                        Text(m.texto, color = colCuerpo, fontSize = 13.sp)
                    }
                }
            }
            // Extra trailing item shown only while waiting, which the scroll effect's index
            // targets.
            if (cargando) {
                item {
                    CharlaEscribiendo(Color.White.copy(alpha = 0.45f))
                }
            }
        }

        // Barra de entrada
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Single line with default keyboard options and no action handler, so sending happens
            // only through the button.
            OutlinedTextField(
                value = entrada, onValueChange = { entrada = it },
                placeholder = { Text("Escribí tu consulta…", color = TextoTenue) },
                modifier = Modifier.weight(1f), singleLine = true, shape = RoundedCornerShape(24.dp),
                colors = camposColor(), keyboardOptions = KeyboardOptions()
            )
            Spacer(Modifier.width(8.dp))
            // Disabled while a send is in flight or the input is blank. enviarTexto repeats both
            // checks on the trimmed text.
            FilledIconButton(
                onClick = { enviarTexto(entrada) },
                enabled = !cargando && entrada.isNotBlank(),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Dorado, contentColor = OlivaOscuro)
            ) { Icon(Icons.Default.Send, "Enviar") }
        }
    }
}
