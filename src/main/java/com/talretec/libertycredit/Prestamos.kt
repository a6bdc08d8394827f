/*
 * Fetches the signed-in user's loans through the getMisPrestamos callable function, keyed by the
 * DNI stored in SesionLocal. It converts the loosely typed response maps into PrestamoApp objects
 * with their schedule, deposits and payments. The parsed list and the early-payment discount
 * settings go into PrestamosCache before the list is returned. The helpers format amounts as pesos
 * with dot separators and read dates given day-first or year-first.
 */
package com.talretec.libertycredit

import android.content.Context
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await
import java.util.Calendar

/**
 * Numbers and numeric strings are converted; anything else yields zero or an empty string, so a
 * malformed field gets a default instead of throwing.
 */
private fun aDouble(v: Any?) = when (v) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull() ?: 0.0; else -> 0.0 }
private fun aInt(v: Any?) = when (v) { is Number -> v.toInt(); is String -> v.toIntOrNull() ?: 0; else -> 0 }
private fun aStr(v: Any?) = v?.toString() ?: ""

suspend fun obtenerMisPrestamos(context: Context): List<PrestamoApp> {
    // Without a stored DNI no call is made and the cache is left untouched.
    val dni = SesionLocal.dni(context) ?: return emptyList()
    val res = FirebaseFunctions.getInstance().getHttpsCallable("getMisPrestamos")
        .call(hashMapOf("dni" to dni)).await()
    // A failed call throws from await; a response without a prestamos list returns empty before
    // the cache is written.
    val mapa = res.data as? Map<String, Any?> ?: return emptyList()
    val arr = mapa["prestamos"] as? List<*> ?: return emptyList()
    val lista = arr.mapNotNull { item ->
        val p = item as? Map<String, Any?> ?: return@mapNotNull null
        val cronoRaw = p["cronograma"] as? List<*> ?: emptyList<Any>()
        val crono = cronoRaw.mapNotNull { c ->
            val cm = c as? Map<String, Any?> ?: return@mapNotNull null
            CuotaApp(aInt(cm["nro"]), aStr(cm["vencimiento"]), aDouble(cm["monto"]), cm["pagada"] as? Boolean ?: false, cm["adelantada"] as? Boolean ?: false, aDouble(cm["interes"]))
        }
        // Diagnostico: registra lo que llega del servidor
        try {
            android.util.Log.i("LIBERTY", "Prestamo ${aStr(p["id"])} cuotasPagadas=${aInt(p["cuotasPagadas"])} totalCuotas=${aInt(p["totalCuotas"])}")
            val primera = cronoRaw.firstOrNull() as? Map<String, Any?>
            if (primera != null) android.util.Log.i("LIBERTY", "  claves que llegan en la cuota[0]: " + primera.keys.joinToString())
            crono.forEach { q ->
                android.util.Log.i("LIBERTY", "  cuota ${q.nro}  pagada=${q.pagada}  adelantada=${q.adelantada}")
            }
        } catch (e: Exception) { /* log de diagnostico, no debe romper nada */ }

        val depoRaw = p["depositos"] as? List<*> ?: emptyList<Any>()
        val depos = depoRaw.mapNotNull { d ->
            val dm = d as? Map<String, Any?> ?: return@mapNotNull null
            DepositoApp(aStr(dm["id"]), aStr(dm["fecha"]), aDouble(dm["monto"]), aStr(dm["nota"]), aStr(dm["estadoComprobante"]))
        }
        val pagoRaw = p["pagos"] as? List<*> ?: emptyList<Any>()
        val pagos = pagoRaw.mapNotNull { g ->
            val gm = g as? Map<String, Any?> ?: return@mapNotNull null
            val cf = gm["comprobante"] as? Map<String, Any?>
            val compFiscal = if (cf != null) ComprobanteFiscal(aStr(cf["tipo"]), aStr(cf["letra"]), aStr(cf["numero"]), aStr(cf["fecha"]), aStr(cf["cae"]), aDouble(cf["total"])) else null
            PagoApp(aInt(gm["nro"]), aStr(gm["concepto"]), aDouble(gm["monto"]), aStr(gm["fecha"]), aStr(gm["medio"]), compFiscal, aInt(gm["desde"]), aInt(gm["hasta"]))
        }
        PrestamoApp(
            aStr(p["id"]), aStr(p["estado"]), aStr(p["fecha"]),
            aInt(p["totalCuotas"]), aInt(p["cuotasPagadas"]),
            aDouble(p["montoTotal"]), aDouble(p["montoPagado"]), aDouble(p["saldo"]),
            p["tieneProxima"] as? Boolean ?: false, aInt(p["proxNro"]), aStr(p["proxVenc"]), aDouble(p["proxMonto"]),
            crono, p["judicializado"] as? Boolean ?: false, depos,
            aDouble(p["montoPedido"]), aStr(p["fechaPedido"]),
            pagos
        )
    }
    // The cache is replaced only after every loan is parsed; an absent discount object leaves it
    // inactive at 0 percent.
    PrestamosCache.lista = lista
    val desc = mapa["descuentoAnticipado"] as? Map<String, Any?>
    PrestamosCache.descuentoActivo = desc?.get("activo") as? Boolean ?: false
    PrestamosCache.descuentoPct = aDouble(desc?.get("pct"))
    return lista
}

fun pesos(n: Double): String {
    val s = Math.round(n).toString()
    val sb = StringBuilder()
    var cnt = 0
    // Walks the rounded digits right to left, adding a dot after every third one unless the next
    // character is the minus sign: 1234567.4 rounds to 1234567 and reverses back to $1.234.567,
    // while -123 gives $-123 with no stray dot.
    for (i in s.length - 1 downTo 0) {
        if (s[i] == '-') { sb.append('-'); continue }
        sb.append(s[i]); cnt++
        if (cnt % 3 == 0 && i != 0 && s[i - 1] != '-') sb.append('.')
    }
    return "$" + sb.reverse().toString()
}

// Acepta "dd/MM/yyyy" y tambien "yyyy-MM-dd"
private fun partesFecha(venc: String): Triple<Int, Int, Int>? {
    // Drops any time part after T or a space, so timestamps parse like plain dates.
    val limpio = venc.trim().substringBefore("T").substringBefore(" ")
    val partes = when {
        "/" in limpio -> limpio.split("/")
        "-" in limpio -> limpio.split("-")
        else -> return null
    }
    if (partes.size < 3) return null
    val (d, m, a) = partes
    return try {
        val x = d.trim().toInt(); val y = m.trim().toInt(); val z = a.trim().toInt()
        // A four-character first part means year first; the result is always ordered year, month,
        // day.
        if (d.trim().length == 4) Triple(x, y, z) else Triple(z, y, x) // yyyy-MM-dd : dd-MM-yyyy
    } catch (e: Exception) { null }
}

fun fechaVencida(venc: String): Boolean {
    val p = partesFecha(venc) ?: return false
    // Both dates are packed as year*10000+month*100+day, so integer order matches calendar order;
    // an unparseable date is not overdue, and neither is a date equal to today.
    val v = p.first * 10000 + p.second * 100 + p.third
    val cal = Calendar.getInstance()
    val h = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)
    return v < h
}

fun fechaLinda(venc: String): String {
    // Unparseable input is returned unchanged.
    val p = partesFecha(venc) ?: return venc
    return "%02d/%02d/%04d".format(p.third, p.second, p.first)
}
