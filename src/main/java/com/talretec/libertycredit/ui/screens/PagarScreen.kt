/*
 * Shows how to pay one loan, built from two inputs loaded once on entry: the loan, read from the
 * shared cache and fetched when missing, and the transfer details from the getDatosPago callable.
 * While either is loading only the header and a loader appear. In normal mode the amount is the
 * loan's next-payment value. In advance mode the client picks the next N unpaid installments, all
 * of them, or a new term to refinance. The amount is recomputed on every recomposition from the
 * unpaid schedule minus any early-payment discount. Refinancing goes through
 * solicitarRefinanciacion and, once accepted, links to the offer screen.
 */
package com.talretec.libertycredit.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.functions.FirebaseFunctions
import com.talretec.libertycredit.Monitor
import com.talretec.libertycredit.PrestamosCache
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.fechaVencida
import com.talretec.libertycredit.obtenerMisPrestamos
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.components.LogoLoader
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.FondoOscuro
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.SuperficieOscura
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Pantalla "Pagar": datos para transferir y el monto. adv = false paga la próxima cuota;
 *  adv = true deja elegir entre adelantar cuotas, cancelar el crédito o refinanciarlo. */
@Composable
fun PagarScreen(nav: NavController, pid: String, adv: Boolean) {
    val context = LocalContext.current
    val portapapeles = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // With no stored DNI, an empty string is sent to both getDatosPago and
    // solicitarRefinanciacion.
    val dni = remember { SesionLocal.dni(context) ?: "" }
    var cargando by remember { mutableStateOf(true) }
    // Starts from the cache. A null here is what makes the effect below fetch the client's loans
    // first.
    var prestamo by remember { mutableStateOf(PrestamosCache.porId(pid)) }
    var datos by remember { mutableStateOf<DatosPago?>(null) }
    var error by remember { mutableStateOf("") }
    // Los botones de modo, cantidad y plazo reciben los State y escriben en ellos
    val modoState = remember { mutableStateOf("cuota") }
    val modo by modoState
    val cantidadState = remember { mutableStateOf(1) }
    val cantidad by cantidadState
    val nuevoPlazoState = remember { mutableStateOf(12) }
    val nuevoPlazo by nuevoPlazoState
    var enviando by remember { mutableStateOf(false) }
    var refiPedida by remember { mutableStateOf(false) }

    // Runs once per entry. The two steps run in order, and the second still runs when the first
    // fails. If both fail, the second message overwrites the first. The loader stays until both
    // steps finish.
    LaunchedEffect(Unit) {
        // Entrando directo (sin pasar por Mis créditos) la caché puede estar vacía
        if (prestamo == null) try {
            obtenerMisPrestamos(context)
            // The loan is read from the cache again after the fetch. If the id is still absent,
            // prestamo stays null and every amount falls back to 0.
            prestamo = PrestamosCache.porId(pid)
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("getMisPrestamos · PagarScreen", e)
            error = "No pudimos cargar tu crédito. Revisá tu conexión."
        }
        try {
            val m = FirebaseFunctions.getInstance().getHttpsCallable("getDatosPago")
                .call(hashMapOf("dni" to dni)).await().data as? Map<*, *> ?: emptyMap<Any, Any>()
            // A missing key becomes an empty string, and a reply that is not a map yields
            // all-empty fields.
            fun s(k: String) = m[k]?.toString() ?: ""
            // The arguments are positional, so their order must match the DatosPago constructor.
            datos = DatosPago(s("titular"), s("banco"), s("cuenta"), s("cbu"), s("alias"), s("cuit"), s("qrUrl"))
        } catch (e: Exception) {
            Monitor.registrarFalloFuncion("getDatosPago · PagarScreen", e)
            error = "No pudimos cargar los datos de pago. Revisá tu conexión."
        }
        cargando = false
    }

    // Cuotas impagas en orden; "cuota" toma las próximas N, "cancelar" todas
    val pendientes = prestamo?.cronograma?.filter { !it.pagada }?.sortedBy { it.nro } ?: emptyList()
    // take never fails when cantidad is larger than the list. With 3 unpaid installments and
    // cantidad 5, all 3 are chosen.
    val elegidas = if (modo == "cancelar") pendientes else pendientes.take(cantidad)
    // El descuento por pago anticipado no alcanza a las cuotas ya vencidas.
    val descuento = if (PrestamosCache.descuentoActivo)
        // Example: the chosen interest is 1000 on an overdue installment and 800 on one not yet
        // due. With descuentoPct 20 the discount is 800 · 20 / 100 = 160.
        elegidas.filter { !fechaVencida(it.vencimiento) }.sumOf { it.interes } * PrestamosCache.descuentoPct / 100 else 0.0
    // Normal mode ignores modo and the discount and uses proxMonto. Example: three installments of
    // 10000 with a 160 discount give 29840.
    val monto = if (adv) elegidas.sumOf { it.monto } - descuento else prestamo?.proxMonto ?: 0.0

    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(FondoOscuro, OlivaOscuro)))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = Crema)
            }
            Text(if (adv) "Adelantar o cancelar" else "Pagar cuota", color = Crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (cargando) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { LogoLoader(size = 110.dp) }
            // Leaving early also skips the error text below, so messages set during loading appear
            // only after cargando turns false.
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (adv) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotonModo("Cuotas", modo == "cuota", SeleccionarCuota(modoState, cantidadState))
                BotonModo("Cancelar", modo == "cancelar", SeleccionarCancelar(modoState))
                BotonModo("Refinanciar", modo == "refinanciar", SeleccionarRefinanciar(modoState))
            }
            // Refinancing replaces both the amount card and the transfer card. Monto is still
            // computed but not shown.
            if (adv && modo == "refinanciar") {
                Tarjeta {
                    Text("Nuevo plazo para lo que te queda por pagar", color = TextoTenue, fontSize = 13.sp)
                    Contador(if (nuevoPlazo == 1) "1 cuota" else "$nuevoPlazo cuotas", DisminuirPlazo(nuevoPlazoState), AumentarPlazo(nuevoPlazoState))
                    if (refiPedida) {
                        Text("Pedimos tu refinanciación. Te llegó una oferta para revisar.", color = TextoClaro, fontSize = 14.sp)
                        BotonDorado("Ver oferta") { nav.navigate("ofertaRefi") }
                    } else BotonDorado(if (enviando) "Enviando…" else "Pedir refinanciación", !enviando) {
                        enviando = true
                        error = ""
                        scope.launch {
                            try {
                                val r = FirebaseFunctions.getInstance().getHttpsCallable("solicitarRefinanciacion")
                                    .call(hashMapOf("dni" to dni, "prestamoId" to pid, "plazo" to nuevoPlazo)).await().data as? Map<*, *>
                                // Only a boolean true under "ok" counts as success. A null reply
                                // or any other value shows the error.
                                if (r?.get("ok") == true) refiPedida = true else error = "No se pudo pedir la refinanciación."
                            } catch (e: Exception) {
                                Monitor.registrarFalloFuncion("solicitarRefinanciacion · PagarScreen", e)
                                error = "No se pudo pedir la refinanciación. Revisá tu conexión."
                            }
                            // Runs after both outcomes and re-enables the button. After a success,
                            // the "Ver oferta" button replaces it.
                            enviando = false
                        }
                    }
                }
            } else {
                Tarjeta {
                    Text("Monto a transferir", color = TextoTenue, fontSize = 13.sp)
                    if (adv && modo == "cuota") Contador(if (cantidad == 1) "1 cuota" else "$cantidad cuotas",
                        DisminuirCantidad(cantidadState), AumentarCantidad(pendientes.size, cantidadState))
                    if (adv && modo == "cancelar") Text("Cancelás las ${pendientes.size} cuotas que te quedan", color = TextoClaro, fontSize = 14.sp)
                    // toInt truncates the percentage, so 12.5 is shown as 12. The discount line
                    // only appears in advance mode.
                    if (adv && descuento > 0) Text("Descuento por pago anticipado (${PrestamosCache.descuentoPct.toInt()}%): -${pesos(descuento)}",
                        color = Dorado, fontSize = 13.sp)
                    Text(pesos(monto), color = Dorado, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                // When getDatosPago failed, datos stays null, so this card is left out and only
                // the error message explains why.
                datos?.let { d ->
                    Tarjeta {
                        Text("Transferí a", color = TextoTenue, fontSize = 13.sp)
                        Text(d.titular, color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(d.banco, color = TextoClaro, fontSize = 14.sp)
                        // Each row copies its own field and names it in the Toast.
                        FilaCopiar("CBU", d.cbu, CopiarCbu(d, portapapeles, context))
                        FilaCopiar("Alias", d.alias, CopiarAlias(d, portapapeles, context))
                        FilaCopiar("Cuenta", d.cuenta, CopiarCuenta(d, portapapeles, context))
                        FilaCopiar("CUIT", d.cuit, CopiarCuit(d, portapapeles, context))
                        // A blank URL hides the QR entirely rather than showing an empty image.
                        if (d.qrUrl.isNotBlank()) AsyncImage(model = d.qrUrl, contentDescription = "QR de pago",
                            modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally))
                    }
                }
            }
            // Shared by all modes, so a load error stays visible under the refinancing card too.
            if (error.isNotEmpty()) Text(error, color = RojoMal, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** Copia el texto al portapapeles y lo avisa con un Toast corto (lo usan CopiarCbu, CopiarAlias...). */
internal fun copiar(portapapeles: ClipboardManager, context: Context, texto: String, etiqueta: String) {
    // The Toast is shown right after setText, whatever the copied value is, including an empty
    // one.
    portapapeles.setText(AnnotatedString(texto))
    Toast.makeText(context, "$etiqueta copiado", Toast.LENGTH_SHORT).show()
}

/**
 * Lays out the content in a ColumnScope, which is what lets the QR image use align to center
 * itself.
 */
@Composable
private fun Tarjeta(contenido: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = SuperficieOscura) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = contenido)
    }
}

/**
 * The active mode is gold with dark text, and the inactive ones are the inverse, so exactly one
 * button looks selected at a time.
 */
@Composable
private fun BotonModo(texto: String, activo: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (activo) Dorado else SuperficieOscura,
            contentColor = if (activo) OlivaOscuro else Crema)) { Text(texto, fontSize = 13.sp) }
}

/**
 * habilitado defaults to true. Only the refinancing button passes false, and only while a request
 * is in flight.
 */
@Composable
private fun BotonDorado(texto: String, habilitado: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = habilitado, modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Dorado, contentColor = OlivaOscuro)) {
        Text(texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Only shows the label and forwards the taps. Any limit on the value belongs to the callbacks
 * passed in.
 */
@Composable
private fun Contador(texto: String, onMenos: () -> Unit, onMas: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMenos) { Icon(Icons.Filled.Remove, contentDescription = "Menos", tint = Dorado) }
        Text(texto, color = Crema, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        IconButton(onClick = onMas) { Icon(Icons.Filled.Add, contentDescription = "Más", tint = Dorado) }
    }
}

/**
 * The weight pushes the copy icon to the row's end, and the icon's description names the field for
 * screen readers.
 */
@Composable
private fun FilaCopiar(etiqueta: String, valor: String, onCopiar: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(etiqueta, color = TextoTenue, fontSize = 12.sp)
            Text(valor, color = Crema, fontSize = 15.sp)
        }
        IconButton(onClick = onCopiar) { Icon(Icons.Filled.ContentCopy, contentDescription = "Copiar $etiqueta", tint = Dorado) }
    }
}
