package com.talretec.libertycredit.ui.screens

import android.content.Context
import android.net.Uri

// Lee los bytes del comprobante; las imágenes pasan antes por comprimirImagen.
// Si no se puede abrir el archivo se devuelve un arreglo vacío.
suspend fun leerBytes(esImagen: Boolean, context: Context, uri: Uri): ByteArray {
    return if (esImagen) {
        comprimirImagen(context, uri)
    } else {
        // A null stream yields an empty array; use closes the stream; the whole file is read into
        // memory.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    }
}
