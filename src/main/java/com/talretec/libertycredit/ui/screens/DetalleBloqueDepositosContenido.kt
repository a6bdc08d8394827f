/*
 * Draws one deposit entry: a due-date line, an optional note and the amount, then an action area
 * picked from this deposit's status. Overdue entries switch the date and amount to the red colour
 * and make the date bold. The action area checks the upload first, then "pendiente", then
 * "aprobado". Any other status shows an upload button. That button writes to the caller's shared
 * deposit-selection and message states before opening the document picker.
 */
package com.talretec.libertycredit.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.libertycredit.DepositoApp
import com.talretec.libertycredit.fechaLinda
import com.talretec.libertycredit.pesos
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoClaro
import com.talretec.libertycredit.ui.theme.TextoTenue

/**
 * estado is matched against exact lowercase strings. subiendoId, depositoSel and mensaje belong to
 * the caller and may be shared with other entries.
 */
@Composable
fun DetalleBloqueDepositosContenido(
    app: DepositoApp,
    estado: String,
    vencido: Boolean,
    subiendoId: MutableState<String?>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    depositoSel: MutableState<DepositoApp?>,
    mensaje: MutableState<String?>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Overdue wording is past tense with the date, red and bold; otherwise it is a
                // "deposit before" prompt in normal weight.
                Text(
                    if (vencido) "Vencía ${fechaLinda(app.fecha)}"
                    else "Depositar antes del ${fechaLinda(app.fecha)}",
                    color = if (vencido) RojoVencida else TextoClaro,
                    fontSize = 12.sp,
                    fontWeight = if (vencido) FontWeight.Bold else FontWeight.Normal
                )
                // A note that is empty or only whitespace adds no line at all.
                if (app.nota.isNotBlank())
                    Text(app.nota, color = TextoTenue, fontSize = 11.sp)
            }
            // The amount is red when overdue and gold otherwise, so both texts in this row switch
            // together.
            Text(pesos(app.monto), color = if (vencido) RojoVencida else Dorado,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Branch order matters: a matching upload wins even when estado is "pendiente" or
        // "rechazado".
        when {
            // Only the entry whose id equals the shared subiendoId shows the spinner; other
            // entries keep their status view.
            subiendoId.value == app.id -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = Dorado, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Subiendo comprobante…", color = TextoClaro, fontSize = 13.sp)
            }
            estado == "pendiente" -> Text(
                "✓ Comprobante enviado. La financiera lo está verificando.",
                color = VerdeEstado, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            estado == "aprobado" -> Text(
                "✓ Depósito acreditado.",
                color = VerdeEstado, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            else -> {
                // The else branch also catches unknown status strings, but only "rechazado" adds
                // this warning above the button.
                if (estado == "rechazado") {
                    Text("El comprobante anterior no se pudo validar. Subí uno correcto.",
                        color = RojoVencida, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                }
                // The deposit is stored and any old message cleared before the picker opens, which
                // accepts PDFs and any image type.
                Button(
                    onClick = {
                        depositoSel.value = app
                        mensaje.value = null
                        picker.launch(arrayOf("application/pdf", "image/*"))
                    },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Dorado, contentColor = OlivaOscuro)
                ) {
                    Text("Subir comprobante (PDF / imagen)",
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
