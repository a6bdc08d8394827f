/*
 * Shows a horizontally paged carousel of promotional banners fetched once from the "getBannersApp"
 * callable function with the session DNI. The response map is converted field by field into
 * BannerApp values, with defaults for anything missing or of the wrong type. BannerCarrusel owns
 * the banner list and the pager state and auto-advances pages, while BannerCard draws a video,
 * image or gradient background with text, an optional button and an optional logo. Taps are passed
 * back unchanged through onAccion, and VideoFondo owns a muted looping ExoPlayer that it releases
 * when it leaves the composition.
 */
package com.talretec.libertycredit.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.talretec.libertycredit.R
import com.talretec.libertycredit.SesionLocal
import com.talretec.libertycredit.ui.theme.Dorado
import com.talretec.libertycredit.ui.theme.Oliva
import com.talretec.libertycredit.ui.theme.OlivaOscuro
import com.talretec.libertycredit.ui.theme.TextoTenue
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

@Composable
fun BannerCarrusel(onAccion: (BannerApp) -> Unit) {
    val ctx = LocalContext.current
    // Starts empty and is replaced once the fetch succeeds; every read of banners below recomposes
    // when it changes.
    var banners by remember { mutableStateOf<List<BannerApp>>(emptyList()) }

    // Keyed on Unit, so the fetch runs once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // With no stored DNI an empty string is still sent, so the call is always made.
            val dni = SesionLocal.dni(ctx) ?: ""
            val res = FirebaseFunctions.getInstance()
                .getHttpsCallable("getBannersApp")
                .call(hashMapOf("dni" to dni)).await()
            @Suppress("UNCHECKED_CAST")
            val data = res.data as? Map<String, Any?>
            // A missing key, a non-map response or a non-list value all end up as an empty list,
            // so the carousel hides itself.
            val list = (data?.get("banners") as? List<*>) ?: emptyList<Any?>()
            // Items that are not maps are dropped, and each field falls back to its default when
            // absent or of another type, so one malformed entry never fails the whole list.
            banners = list.mapNotNull { item ->
                val b = item as? Map<*, *> ?: return@mapNotNull null
                BannerApp(
                    id = b["id"] as? String ?: "",
                    titulo = b["titulo"] as? String ?: "",
                    texto = b["texto"] as? String ?: "",
                    fondoTipo = b["fondoTipo"] as? String ?: "color",
                    imagenUrl = b["imagenUrl"] as? String ?: "",
                    videoUrl = b["videoUrl"] as? String ?: "",
                    colorA = b["colorA"] as? String ?: "#4F5337",
                    colorB = b["colorB"] as? String ?: "#2c2410",
                    accion = b["accion"] as? String ?: "ninguna",
                    textoBoton = b["textoBoton"] as? String ?: "",
                    tipoDestino = b["tipoDestino"] as? String ?: "seccion",
                    linkExterno = b["linkExterno"] as? String ?: "",
                    mostrarLogo = b["mostrarLogo"] as? Boolean ?: false,
                )
            }
        } catch (_: Exception) {
            // Si falla, el carrusel queda vacío.
        }
    }

    // Nothing is drawn while loading, after a failure, or when the server returns no banners.
    if (banners.isEmpty()) return

    // The page count is read through a lambda, so the pager follows the current size of banners.
    val pagerState = rememberPagerState(pageCount = { banners.size })

    // Autoplay lento (5s) que avanza solo.
    LaunchedEffect(banners.size) {
        // A single banner has nowhere to advance to, so no loop is started.
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5000)
            // Wraps to the start, e.g. with 3 banners on page 2, (2 + 1) % 3 = 0 scrolls back to
            // the first.
            val siguiente = (pagerState.currentPage + 1) % banners.size
            pagerState.animateScrollToPage(siguiente)
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp),
            pageSpacing = 12.dp,
        ) { page ->
            BannerCard(banners[page], onAccion)
        }
        // The dot indicator is shown only when there is more than one page.
        if (banners.size > 1) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                for (i in banners.indices) {
                    // The dot for the current page is drawn larger and gold; the others are
                    // smaller and faded.
                    val act = pagerState.currentPage == i
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .size(if (act) 9.dp else 7.dp)
                            .clip(CircleShape)
                            .background(if (act) Dorado else TextoTenue.copy(alpha = 0.4f)),
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Accepts "RRGGBB" or "AARRGGBB" with an optional "#"; other lengths such as "FFF" and text that
 * is not hex (which makes toLong throw) return the given default.
 */
private fun colorHex(hex: String, default: Color): Color {
    return try {
        val clean = hex.removePrefix("#")
        val v = clean.toLong(16)
        when (clean.length) {
            // Six digits carry no alpha, so full opacity is ORed in, e.g. "FF0000" becomes
            // 0xFFFF0000, opaque red.
            6 -> Color(0xFF000000 or v)
            // Eight digits are used as ARGB exactly as written.
            8 -> Color(v)
            else -> default
        }
    } catch (_: Exception) {
        default
    }
}

@Composable
private fun BannerCard(b: BannerApp, onAccion: (BannerApp) -> Unit) {
    // A card is tappable when it has an action, or when it is a link with a non-blank URL even if
    // accion is "ninguna".
    val accionable = b.accion != "ninguna" || (b.tipoDestino == "link" && b.linkExterno.isNotBlank())
    val clickMod = if (accionable) Modifier.clickable { onAccion(b) } else Modifier
    val shape = RoundedCornerShape(20.dp)

    Surface(
        shape = shape,
        modifier = Modifier.fillMaxWidth().height(160.dp).then(clickMod),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Fondo: video > imagen > color.
            val tipo = b.fondoTipo
            // The chosen type must also have a non-blank URL; "video" with an empty videoUrl falls
            // through to the gradient, not to the image.
            if (tipo == "video" && b.videoUrl.isNotBlank()) {
                VideoFondo(b.videoUrl)
                // Velo oscuro sobre el video.
                Box(Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.15f))
                    )))
            } else if (tipo == "imagen" && b.imagenUrl.isNotBlank()) {
                AsyncImage(
                    model = b.imagenUrl,
                    contentDescription = b.titulo,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // The gradient is darker on the left, where the content column is aligned, to keep
                // the white text readable over the photo.
                Box(Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(Color.Black.copy(alpha = 0.6f), Color.Black.copy(alpha = 0.15f))
                    )))
            } else {
                // The gradient is built from the banner's own two colours, each falling back to
                // the theme colour if it does not parse.
                Box(Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(colorHex(b.colorA, Oliva), colorHex(b.colorB, OlivaOscuro)))
                ))
            }

            // Contenido.
            Column(
                modifier = Modifier.fillMaxSize().padding(18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title and body are limited to 2 and 3 lines so that they fit inside the fixed
                // 160 dp card.
                if (b.titulo.isNotBlank()) Text(b.titulo, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                if (b.texto.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(b.texto, color = Color.White.copy(alpha = 0.92f), fontSize = 13.sp, maxLines = 3)
                }
                // The button appears only for a real action with a label, so a link banner with
                // accion "ninguna" is opened only by tapping the card.
                if (b.accion != "ninguna" && b.textoBoton.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { onAccion(b) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Dorado, contentColor = OlivaOscuro),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                    ) { Text(b.textoBoton, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                }
            }

            // Logo arriba a la derecha si mostrarLogo está activo.
            if (b.mostrarLogo) {
                // Aligned to the top-right corner of the enclosing Box, on top of both the
                // background and the content.
                Image(
                    painter = painterResource(R.drawable.logo_liberty),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).height(34.dp),
                )
            }
        }
    }
}

@Composable
private fun VideoFondo(url: String) {
    val ctx = LocalContext.current
    // Created once per VideoFondo instance; because remember has no key, a later change of url
    // does not replace the media item.
    val exo = remember {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f            // autoplay sin sonido
            playWhenReady = true
            // With playWhenReady set before prepare, playback starts on its own as soon as enough
            // media is buffered.
            prepare()
        }
    }
    // Frees the player's decoder and network resources when this background leaves the
    // composition, for example when the banner stops being shown.
    DisposableEffect(Unit) { onDispose { exo.release() } }
    AndroidView(
        factory = { c ->
            PlayerView(c).apply {
                // The view only displays the remembered player and does not own it, so releasing
                // it stays with the DisposableEffect above.
                player = exo
                useController = false
                // Zoom fills the card and crops the video's overflow, in the same way the image
                // uses ContentScale.Crop.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
