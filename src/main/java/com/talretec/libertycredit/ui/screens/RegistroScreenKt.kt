package com.talretec.libertycredit.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.talretec.libertycredit.ui.theme.Crema
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.TextoTenue
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lee un Uri de imagen y devuelve su contenido redimensionado (lado máximo
 * [maxLado] px) y comprimido en JPEG, codificado en Base64 sin saltos de línea.
 */
internal suspend fun uriABase64(context: Context, uri: Uri, maxLado: Int = 1100): String =
    // NO_WRAP keeps the result on a single line with no newline characters.
    Base64.encodeToString(comprimirImagen(context, uri, maxLado), Base64.NO_WRAP)

/** The resize-and-JPEG step of [uriABase64]: the image's bytes, at most [maxLado] px a side. */
suspend fun comprimirImagen(context: Context, uri: Uri, maxLado: Int = 1100): ByteArray =
    withContext(Dispatchers.IO) {
        val entrada = context.contentResolver.openInputStream(uri)
        val original = BitmapFactory.decodeStream(entrada)
        entrada?.close()
        // Sin stream o sin una imagen que se pueda leer: falla como cualquier otra lectura.
        if (original == null) throw IOException("No se pudo leer la imagen")
        // Including 1f means images are only shrunk, never enlarged; for 4000×3000 with maxLado
        // 1100 the factor is 0.275, giving 1100×825.
        val escala = minOf(maxLado / original.width.toFloat(), maxLado / original.height.toFloat(), 1f)
        // Truncation can yield 0 for a very thin image, and createScaledBitmap rejects a zero
        // width or height.
        val w = (original.width * escala).toInt().coerceAtLeast(1)
        val h = (original.height * escala).toInt().coerceAtLeast(1)
        val escalado = Bitmap.createScaledBitmap(original, w, h, true)
        val out = ByteArrayOutputStream()
        escalado.compress(Bitmap.CompressFormat.JPEG, 80, out)
        out.toByteArray()
    }

/** Colores crema/dorado compartidos por los campos de texto. */
@Composable
fun camposColor(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Crema, unfocusedTextColor = Crema,
    focusedBorderColor = Dorado, unfocusedBorderColor = TextoTenue,
    focusedLabelColor = Dorado, unfocusedLabelColor = TextoTenue,
    cursorColor = Dorado
)
