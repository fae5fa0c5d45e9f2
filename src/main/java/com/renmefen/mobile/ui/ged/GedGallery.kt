/*
 * Shows a swipeable gallery of GED images in which each page downloads its file to a disk cache,
 * decodes a size-bounded bitmap and supports pinch and double-tap zoom. GedGalleryPager holds a
 * single zoomed flag that the visible page's ZoomableGedImage sets through onZoomChanged, and it
 * turns pager swiping off while that flag is true. Each image passes its cached file upward
 * through onLocalReady once the file is on disk. The loading state, error, scale and offset are
 * remembered per file uuid, so they start over when a page shows a different file.
 */
package com.renmefen.mobile.ui.ged

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Navigation swipe dans une GALERIE d'images + zoom style Google Photos
 * (pincement, double-tap) par image.
 * [onLocalReady] remonte le fichier caché une fois téléchargé.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun GedGalleryPager(
    gallery: List<GedFile>,
    pagerState: PagerState,
    repo: GedRepository?,
    modifier: Modifier = Modifier,
    onLocalReady: (GedFile, File) -> Unit = { _, _ -> }
) {
    // Resetting the flag on every page change keeps a zoom left on the previous page from locking
    // swiping on the new one.
    var zoomed by remember { mutableStateOf(false) }
    LaunchedEffect(pagerState.currentPage) { zoomed = false }

    // Pages are keyed by uuid so each page's state follows its file. Only the page equal to
    // currentPage may write the flag, which stops neighbouring pages composed off screen from
    // blocking the swipe.
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxSize(),
        // Bloque le swipe du Pager tant que l'image courante est zoomée.
        userScrollEnabled = !zoomed,
        key = { gallery[it].uuid }
    ) { page ->
        ZoomableGedImage(
            file = gallery[page],
            repo = repo,
            onZoomChanged = { if (page == pagerState.currentPage) zoomed = it },
            onLocalReady = { onLocalReady(gallery[page], it) }
        )
    }
}

/** Image GED en pleine largeur, téléchargée (cache disque), avec zoom
 *  (pincement, double-tap) style Google Photos. */
@Composable
fun ZoomableGedImage(
    file: GedFile,
    repo: GedRepository?,
    modifier: Modifier = Modifier,
    onZoomChanged: (Boolean) -> Unit = {},
    onLocalReady: (File) -> Unit = {}
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current

    // Keying on file.uuid discards the bitmap, error and zoom when this composable is reused for
    // another file.
    var bitmap by remember(file.uuid) { mutableStateOf<Bitmap?>(null) }
    var error by remember(file.uuid) { mutableStateOf<String?>(null) }
    var scale by remember(file.uuid) { mutableFloatStateOf(1f) }
    var offset by remember(file.uuid) { mutableStateOf(Offset.Zero) }
    // This is not keyed, because it holds the measured box size and not per-file data.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    // With a null repo the effect returns at once, and the spinner stays visible because bitmap
    // and error both remain null.
    LaunchedEffect(file.uuid, repo) {
        val r = repo ?: return@LaunchedEffect
        // The inline URL is used before the download URL.
        val url = file.inlineUrl ?: file.downloadUrl
        if (url == null) { error = "Aucune URL"; return@LaunchedEffect }
        try {
            val dest = gedCacheFile(context, file)
            // A missing or zero-length cache file is fetched again, so an empty file left by a
            // failed download is not reused.
            if (!dest.exists() || dest.length() == 0L) r.downloadTo(url, dest)
            // This runs before decoding, so the caller gets the file even if the image later
            // proves unreadable.
            onLocalReady(dest)
            bitmap = withContext(Dispatchers.Default) {
                GedImageCache.decodeScaled(dest.readBytes(), 2048)  // bornée en mémoire
            }
            if (bitmap == null) error = "Image illisible"
        } catch (e: Exception) {
            // Download, read and decode failures are all shown as text from store.errorText.
            error = store.errorText(e)
        }
    }

    // Scaling happens around the centre, so each side overflows by size*(s-1)/2. For a width of
    // 1000 at s=2.5, x is limited to [-750, 750]. At s≤1 both limits are 0.
    fun clampOffset(s: Float, o: Offset): Offset {
        val maxX = (boxSize.width * (s - 1f) / 2f).coerceAtLeast(0f)
        val maxY = (boxSize.height * (s - 1f) / 2f).coerceAtLeast(0f)
        return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
    }

    // Scale is multiplied and kept within [1, 5]; for example, 4 × 1.5 gives 6, which is held at
    // 5. The 1.01 threshold treats values just above 1 as not zoomed.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale * zoomChange).coerceIn(1f, 5f)
        scale = newScale
        offset = if (newScale <= 1f) Offset.Zero else clampOffset(newScale, offset + panChange)
        onZoomChanged(newScale > 1.01f)
    }

    // Zooming in sets the offset to (center − tap)·(s − 1), which keeps the tapped point under the
    // finger. For a box of 1000×800 and a tap at (800, 400), the offset is (−300, 0)·1.5 = (−450,
    // 0), which is within ±750.
    fun toggleZoom(tap: Offset) {
        if (scale > 1.01f) {
            scale = 1f; offset = Offset.Zero; onZoomChanged(false)
        } else {
            val target = 2.5f
            val center = Offset(boxSize.width / 2f, boxSize.height / 2f)
            scale = target
            offset = clampOffset(target, (center - tap) * (target - 1f))
            onZoomChanged(true)
        }
    }

    // pointerInput is keyed on uuid so the double-tap detector restarts for a new file.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { boxSize = it }
            .transformable(
                state = transformState,
                // Ne capture le drag que si l'image est zoomée (sinon laisse le swipe
                // de la photo suivante à la galerie).
                canPan = { scale > 1.01f }
            )
            .pointerInput(file.uuid) { detectTapGestures(onDoubleTap = ::toggleZoom) },
        contentAlignment = Alignment.Center
    ) {
        // A local copy lets the delegated state be smart-cast to non-null.
        val bmp = bitmap
        when {
            bmp != null -> Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = file.displayName,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer applies the zoom when drawing, so the image's layout does
                        // not change.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit
            )
            // The error view appears only when no bitmap was decoded.
            error != null -> Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Filled.Warning, contentDescription = null,
                    modifier = Modifier.size(32.dp), tint = Color.White)
                Text(error ?: "", color = Color.White, style = KrmTheme.captionFont)
            }
            else -> CircularProgressIndicator(color = Color.White)
        }
    }
}
