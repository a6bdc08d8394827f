// Stand-in for the app's backend (its Cloud Functions and Firestore): an in-process store loaded from
// datos.json, with every callable the app uses doing its work on that store.
package backend

import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import java.util.UUID

typealias Doc = MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
object Backend {
    const val TASA = 0.15
    const val MONTO_MINIMO = 50_000.0
    private val fechaRelativa = Regex("^(hoy|ms)([+-]\\d+)$")

    // El almacén: mapas y listas comunes, públicos para que un test haga de personal de la financiera
    // (responder o resolver un ticket, aprobar documentación o una solicitud, etc.).
    var clientes: MutableMap<String, Doc> = mutableMapOf(); private set   // por DNI
    var prestamos: MutableList<Doc> = mutableListOf(); private set
    var solicitudes: MutableList<Doc> = mutableListOf(); private set
    var notificaciones: MutableList<Doc> = mutableListOf(); private set
    var ofertas: MutableList<Doc> = mutableListOf(); private set
    var tickets: MutableList<Doc> = mutableListOf(); private set
    var banners: MutableList<Doc> = mutableListOf(); private set
    var version: Doc = mutableMapOf(); private set
    var descuentoAnticipado: Doc = mutableMapOf(); private set
    var datosPago: Doc = mutableMapOf(); private set
    val tokensPush = mutableMapOf<String, String>()
    val colecciones = mutableMapOf<String, MutableList<Doc>>()   // lo que la app escribe en Firestore

    init { reiniciar() }

    /** Vuelve a cargar el almacén desde datos.json. */
    @Synchronized
    fun reiniciar() {
        val texto = Backend::class.java.getResourceAsStream("/backend/datos.json")!!.bufferedReader().use { it.readText() }
        val d = aKotlin(JSONObject(texto)) as Doc
        clientes = d["clientes"] as MutableMap<String, Doc>
        prestamos = d["prestamos"] as MutableList<Doc>
        solicitudes = d["solicitudes"] as MutableList<Doc>
        notificaciones = d["notificaciones"] as MutableList<Doc>
        ofertas = d["ofertas"] as MutableList<Doc>
        tickets = d["tickets"] as MutableList<Doc>
        banners = d["banners"] as MutableList<Doc>
        version = d["version"] as Doc
        descuentoAnticipado = d["descuentoAnticipado"] as Doc
        datosPago = d["datosPago"] as Doc
        tokensPush.clear()
        colecciones.clear()
        // Las ofertas de arranque se calculan sobre el préstamo tal como quedó cargado.
        ofertas.forEach { o -> if (o["opciones"] == null) o["opciones"] = opcionesRefi(prestamos.first { it["id"] == o["prestamoId"] }, num(o["plazo"]).toInt()) }
    }

    /** Firestore: agrega un documento a una colección y devuelve su id. */
    @Synchronized
    fun agregar(coleccion: String, doc: Map<String, Any?>): String {
        val id = nuevoId()
        // The stored copy also carries the id as an "id" field. Firestore's add keeps the id only
        // on the returned document reference, not in the document data.
        colecciones.getOrPut(coleccion) { mutableListOf() }.add((copia(doc) as Doc).apply { put("id", id) })
        return id
    }

    @Synchronized
    fun coleccion(nombre: String): List<Map<String, Any?>> = colecciones[nombre]?.toList() ?: emptyList()

    /** Una función callable por nombre; la respuesta va copiada, como llegaría por la red. */
    @Synchronized
    fun llamar(nombre: String, datos: Any?): Any? = copia(responder(nombre, datos as? Map<*, *> ?: emptyMap<String, Any?>()))

    // An unknown name throws IllegalArgumentException with a NOT_FOUND message. Firebase callable
    // functions report a missing function as FirebaseFunctionsException with code NOT_FOUND.
    private fun responder(nombre: String, d: Map<*, *>): Any? {
        val dni = d["dni"]?.toString() ?: ""
        val cliente = clientes[dni]
        return when (nombre) {
            "getVersionApp" -> version
            "getBannersApp" -> mapOf("banners" to banners)
            "getDatosPago" -> datosPago
            "getEstadoVerificacion" -> mapOf("estado" to (cliente?.get("verificacion") ?: "sin_enviar"))

            "loginCliente" -> when {
                cliente?.get("clave") == null -> mapOf("ok" to false, "motivo" to "No encontramos una cuenta con ese DNI. Si sos cliente, registrate.")
                cliente["clave"] != d["clave"]?.toString() -> mapOf("ok" to false, "motivo" to "La clave no es correcta.")
                else -> mapOf("ok" to true, "nombre" to cliente["nombre"])
            }

            "crearCuenta" -> when {
                cliente == null -> mapOf("ok" to false, "motivo" to "Tu DNI no figura entre los clientes de Liberty Credit.")
                cliente["clave"] != null -> mapOf("ok" to false, "motivo" to "Ya tenés una cuenta. Ingresá con tu DNI y clave.")
                cliente["identidadValidada"] != true -> mapOf("ok" to false, "motivo" to "Primero tenés que validar tu identidad.")
                else -> { cliente["clave"] = d["clave"]?.toString(); mapOf("ok" to true, "nombre" to cliente["nombre"]) }
            }

            "validarIdentidad" -> {
                val fotos = listOf("frente", "dorso", "selfie").associateWith { revisarFoto(d[it]) }
                val ok = fotos.values.all { it["ok"] == true }
                if (ok) cliente?.put("identidadValidada", true)
                fotos + mapOf("ok" to ok, "motivoGeneral" to if (ok) "" else "Revisá las fotos marcadas y volvé a intentar.")
            }

            "enviarDocumentacion" -> {
                val c = clientes.getOrPut(dni) { mutableMapOf() }
                c["verificacion"] = "pendiente"
                c["ingresoMensual"] = d["ingresoMensual"]
                c["documento"] = d["documento"]
                c["tipoArchivo"] = d["tipoArchivo"]
                mapOf("ok" to true)
            }

            "guardarTokenPush" -> { tokensPush[dni] = d["token"].toString(); mapOf("ok" to true) }

            "getMisPrestamos" -> mapOf("prestamos" to deDni(prestamos, dni).map { p ->
                val cr = cuotas(p).sortedBy { num(it["nro"]) }
                val pagadas = cr.filter(::pagada)
                val prox = cr.firstOrNull { !pagada(it) }
                val total = cr.sumOf { num(it["monto"]) }
                val pagado = pagadas.sumOf { num(it["monto"]) }
                p + mapOf("cronograma" to cr, "totalCuotas" to cr.size, "cuotasPagadas" to pagadas.size,
                    "montoTotal" to total, "montoPagado" to pagado, "saldo" to total - pagado, "tieneProxima" to (prox != null),
                    "proxNro" to (prox?.get("nro") ?: 0), "proxVenc" to (prox?.get("vencimiento") ?: ""), "proxMonto" to (prox?.get("monto") ?: 0))
            }, "descuentoAnticipado" to descuentoAnticipado)

            "subirComprobanteDeposito" -> {
                val dep = (prestamo(dni, d["prestamoId"])["depositos"] as List<Doc>).first { it["id"] == d["depositoId"] }
                dep["estadoComprobante"] = "pendiente"
                dep["comprobante"] = d["archivo"]
                dep["tipoArchivo"] = d["tipoArchivo"]
                mapOf("ok" to true)
            }

            "getMisNotificaciones" -> {
                val mias = deDni(notificaciones, dni).sortedByDescending { num(it["fecha"]) }
                mapOf("notificaciones" to mias, "noLeidas" to mias.count { it["leida"] != true })
            }
            "marcarNotificacionesLeidas" -> { deDni(notificaciones, dni).forEach { it["leida"] = true }; mapOf("ok" to true) }

            "getMisSolicitudes" -> mapOf("solicitudes" to deDni(solicitudes, dni).sortedByDescending { num(it["pedidoEn"]) })
            "solicitarCredito" ->
                if (deDni(solicitudes, dni).any { it["estado"] == "pendiente" }) mapOf("ok" to false, "motivo" to "Ya tenés una solicitud pendiente.")
                else {
                    solicitudes.add((copia(d) as Doc).apply {
                        putAll(mapOf("id" to nuevoId(), "estado" to "pendiente", "motivoRechazo" to "", "montoAprobado" to 0,
                            "cuotasAprobadas" to 0, "pedidoEn" to System.currentTimeMillis()))
                    })
                    mapOf("ok" to true)
                }

            "getTopeCliente" -> {
                val mios = deDni(prestamos, dni)
                val impagas = mios.filter { it["estado"] == "activo" }.flatMap(::cuotas).filterNot(::pagada)
                val deuda = impagas.sumOf { num(it["monto"]) }
                val mora = impagas.any { it["vencimiento"].toString() < hoy() }
                val ingreso = num(cliente?.get("ingresoMensual"))
                val tope = maxOf(0.0, (if (ingreso > 0) ingreso * 2 else 300_000.0) - deuda)
                mapOf("tope" to tope, "puedePedir" to !mora, "montoMinimo" to MONTO_MINIMO, "tasaMensual" to TASA,
                    "motivo" to if (mora) "Tenés una cuota vencida sin pagar. Regularizala para pedir un nuevo crédito." else "",
                    "creditosLimpios" to mios.count { p -> cuotas(p).all(::pagada) }, "moraActiva" to mora, "deuda" to deuda)
            }

            "getMisTickets" -> mapOf("tickets" to deDni(tickets, dni).asReversed())
            "crearTicketAtencion" -> {
                val id = nuevoId()
                val historial = (d["historialLibi"] as? List<*> ?: emptyList<Any>()).map { h ->
                    val m = h as Map<*, *>
                    mutableMapOf("de" to if (m["deLibi"] == true) "libi" else "cliente", "texto" to m["texto"])
                }
                tickets.add(mutableMapOf("id" to id, "dni" to dni, "nombre" to d["nombre"], "origen" to d["origen"], "motivo" to d["motivo"],
                    "estado" to "abierto", "creadoEn" to System.currentTimeMillis(), "mensajes" to historial.toMutableList()))
                mapOf("ticketId" to id)
            }
            "mensajeTicketCliente" -> {
                val t = deDni(tickets, dni).first { it["id"] == d["ticketId"] }
                if (t["estado"] == "resuelto") mapOf("resuelto" to true)
                else {
                    (t["mensajes"] as MutableList<Any?>).add(mutableMapOf("de" to "cliente", "texto" to d["texto"]))
                    t["estado"] = "abierto"
                    mapOf("resuelto" to false)
                }
            }

            "asistenteLibi" -> mapOf("respuesta" to respuestaLibi(dni, d["mensaje"]?.toString()?.lowercase() ?: ""))

            "solicitarRefinanciacion" -> {
                val p = prestamo(dni, d["prestamoId"])
                val plazo = num(d["plazo"]).toInt()
                ofertas.removeAll { it["prestamoId"] == p["id"] && it["estado"] == "pendiente" }
                ofertas.add(mutableMapOf("id" to nuevoId(), "dni" to dni, "prestamoId" to p["id"], "plazo" to plazo,
                    "estado" to "pendiente", "opciones" to opcionesRefi(p, plazo)))
                notificar(dni, "oferta_refi", "Tenés una oferta de refinanciación", "Elegí el plan que mejor te quede.", p["id"])
                mapOf("ok" to true)
            }
            "getOfertaRefi" -> mapOf("oferta" to deDni(ofertas, dni).lastOrNull { it["estado"] == "pendiente" }
                ?.let { mapOf("id" to it["id"], "prestamoId" to it["prestamoId"], "opciones" to it["opciones"]) })
            "aceptarOfertaRefi" -> {
                val o = deDni(ofertas, dni).find { it["id"] == d["ofertaId"] && it["estado"] == "pendiente" }
                    ?: return mapOf("ok" to false, "motivo" to "La oferta ya no está disponible.")
                val plazo = num(d["plazo"]).toInt()
                val op = (o["opciones"] as List<Doc>).find { num(it["plazo"]).toInt() == plazo }
                    ?: return mapOf("ok" to false, "motivo" to "Elegí una de las opciones de la oferta.")
                val cuota = num(op["cuota"])
                var saldo = num(op["total"]) - num(op["intereses"])
                // Quedan las cuotas pagas (renumeradas) y siguen las del plan nuevo, una por mes desde hoy.
                val cr = cuotas(prestamo(dni, o["prestamoId"]))
                cr.removeAll { !pagada(it) }
                cr.sortBy { num(it["nro"]) }
                cr.forEachIndexed { i, c -> c["nro"] = i + 1 }
                for (k in 1..plazo) {
                    val interes = Math.round(saldo * TASA).toDouble()
                    saldo -= cuota - interes
                    cr.add(mutableMapOf("nro" to cr.size + 1, "vencimiento" to LocalDate.now().plusMonths(k.toLong()).toString(),
                        "monto" to cuota, "interes" to interes, "pagada" to false, "adelantada" to false))
                }
                o["estado"] = "aceptada"
                notificar(dni, "refi_activada", "Refinanciación activada", "Tu nuevo plan: $plazo cuotas de ${pesos(cuota)}.", o["prestamoId"])
                mapOf("ok" to true, "nuevaCuota" to cuota, "nuevoPlazo" to plazo)
            }

            else -> throw IllegalArgumentException("NOT_FOUND: no existe la función '$nombre'")
        }
    }

    // Sistema francés a TASA sobre el capital impago: el plazo pedido, uno más corto y uno más largo (1..36).
    private fun opcionesRefi(p: Doc, plazo: Int): List<Doc> {
        val capital = cuotas(p).filterNot(::pagada).sumOf { num(it["monto"]) - num(it["interes"]) }
        return listOf(plazo - 3, plazo, plazo + 3).map { it.coerceIn(1, 36) }.distinct().map { n ->
            val cuota = Math.round(capital * TASA / (1 - Math.pow(1 + TASA, -n.toDouble()))).toDouble()
            mutableMapOf("plazo" to n, "cuota" to cuota, "total" to cuota * n, "intereses" to cuota * n - capital)
        }
    }

    // Stand-in: the real reply comes from an AI model no served package provides; this one gives a short
    // help text, the next due instalment when asked about a cuota/vencimiento, or [TRANSFERIR] for a person.
    private fun respuestaLibi(dni: String, m: String): String {
        if (listOf("persona", "humano", "representante", "operador").any { it in m })
            return "Te paso con un representante de Liberty Credit. [TRANSFERIR]"
        if (listOf("cuota", "venc").any { it in m }) {
            val prox = deDni(prestamos, dni).filter { it["estado"] == "activo" }.flatMap(::cuotas).filterNot(::pagada)
                .minByOrNull { it["vencimiento"].toString() } ?: return "No tenés cuotas pendientes. ¡Estás al día!"
            val venc = prox["vencimiento"].toString()
            return "Tu próxima cuota es la N° ${prox["nro"]}: ${if (venc < hoy()) "venció" else "vence"} el " +
                "${venc.split("-").reversed().joinToString("/")} y es de ${pesos(num(prox["monto"]))}."
        }
        return "Soy Libi, la asistente de Liberty Credit. Puedo contarte de tus cuotas y vencimientos, cómo pagar " +
            "o cómo pedir un crédito. Si preferís hablar con una persona, decímelo."
    }

    // Stand-in: the real check is an AI vision model no served package provides; here a photo passes
    // when its bytes decode as an image that is not all one colour. The decoder names the image's type only
    // for real image data
    // (Robolectric's legacy BitmapFactory returns a bitmap even for garbage, but without outMimeType).
    private fun revisarFoto(b64: Any?): Map<String, Any?> {
        val bytes = try { Base64.getMimeDecoder().decode(b64?.toString() ?: "") } catch (e: IllegalArgumentException) { ByteArray(0) }
        val o = BitmapFactory.Options()
        val bmp = if (bytes.isEmpty()) null else BitmapFactory.decodeStream(ByteArrayInputStream(bytes), null, o)
        // Una foto toda de un color (en negro, tapada) tampoco deja ver nada.
        val px = bmp?.let { IntArray(it.width * it.height).also { p -> it.getPixels(p, 0, it.width, 0, 0, it.width, it.height) } }
        val ok = o.outMimeType != null && px != null && px.distinct().size > 1
        return mapOf("ok" to ok, "motivo" to if (ok) "" else "No pude ver bien la foto. Sacala de nuevo con buena luz.")
    }

    private fun notificar(dni: String, tipo: String, titulo: String, cuerpo: String, prestamoId: Any?) {
        notificaciones.add(mutableMapOf("id" to nuevoId(), "dni" to dni, "tipo" to tipo, "titulo" to titulo, "cuerpo" to cuerpo,
            "prestamoId" to prestamoId, "motivo" to "", "leida" to false, "fecha" to System.currentTimeMillis()))
    }

    private fun deDni(l: List<Doc>, dni: String) = l.filter { it["dni"] == dni }
    private fun prestamo(dni: String, id: Any?) = prestamos.first { it["id"] == id && it["dni"] == dni }
    private fun cuotas(p: Doc) = p["cronograma"] as MutableList<Doc>
    private fun pagada(c: Doc) = c["pagada"] == true
    private fun num(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: 0.0
    private fun hoy() = LocalDate.now().toString()
    private fun pesos(n: Double) = "$" + String.format(Locale.forLanguageTag("es-AR"), "%,.0f", n)
    private fun nuevoId() = UUID.randomUUID().toString().replace("-", "").take(20)

    // Copia profunda en mapas y listas comunes.
    private fun copia(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to copia(it.value) }
        is List<*> -> v.mapTo(mutableListOf()) { copia(it) }
        else -> v
    }

    // JSON a mapas y listas; "hoy±N" pasa a la fecha yyyy-MM-dd y "ms±N" a milisegundos, a N días de hoy.
    private fun aKotlin(v: Any?): Any? = when {
        v is JSONObject -> v.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) { aKotlin(v.get(it)) }
        v is JSONArray -> MutableList(v.length()) { aKotlin(v.get(it)) }
        v == JSONObject.NULL -> null
        v is String -> fechaRelativa.find(v)?.destructured?.let { (tipo, n) ->
            if (tipo == "hoy") LocalDate.now().plusDays(n.toLong()).toString() else System.currentTimeMillis() + n.toLong() * 86_400_000L
        } ?: v
        else -> v
    }
}
