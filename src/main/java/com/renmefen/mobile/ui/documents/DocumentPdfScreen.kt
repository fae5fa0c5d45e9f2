/*
 * Shows a document's PDF on screen by fetching its bytes, writing them to a cache file and
 * rasterizing each page into a bitmap that a lazy list displays. The bytes come from a supplied
 * loader or from a session-backed repository. Four pieces of state keyed on uuid (pages, file,
 * loading, error) are filled by one LaunchedEffect, and the body picks a loading, empty-error or
 * page-list view from them. The cached file also backs the share action, which hands it to other
 * apps through a FileProvider URI, and the bitmaps are recycled when the screen is disposed.
 */
package com.renmefen.mobile.ui.documents

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecureScreen
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every page bitmap has this pixel width and a height set by the page's aspect ratio. For example,
 * an A4 page of 595×842 points gives a ratio of 1.415 and a bitmap of 1240×1754.
 */
private const val PDF_RENDER_WIDTH = 1240

/**
 * Document viewer.
 *
 * The PDF is fetched, written to the app cache, rendered locally with [PdfRenderer]
 * and displayed as a vertical stack of page images.
 */
@Composable
fun DocumentPdfScreen(
    nav: NavController,
    uuid: String,
    facturx: Boolean = false,
    title: String? = null,
    cacheKey: String? = null,
    pdfLoader: (suspend () -> ByteArray)? = null,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val session = store.session
    // Both repositories are rebuilt only when the session changes, and they are null when no one
    // is signed in.
    val repo = remember(session) { session?.let { DocumentRepository(it) } }
    val extras = remember(session) { session?.let { DocumentExtrasRepository(it) } }

    // Keying the state on uuid means a different document starts from a clean state instead of
    // showing the previous pages.
    var pages by remember(uuid) { mutableStateOf<List<Bitmap>>(emptyList()) }
    var file by remember(uuid) { mutableStateOf<File?>(null) }
    var loading by remember(uuid) { mutableStateOf(true) }
    var error by remember(uuid) { mutableStateOf<String?>(null) }

    // The effect reruns only when repo or uuid change. A change to pdfLoader, facturx or cacheKey
    // alone does not refetch.
    LaunchedEffect(repo, uuid) {
        // A supplied loader works without any session, so the missing-session error only applies
        // when both sources are absent.
        if (pdfLoader == null && repo == null) {
            error = "Aucune session active."
            loading = false
            return@LaunchedEffect
        }
        loading = true
        error = null
        try {
            // A supplied loader takes precedence over the facturx flag. Otherwise facturx picks
            // the Factur-X download from extras and false picks the plain PDF from repo.
            val bytes = pdfLoader?.invoke() ?: if (facturx) {
                extras?.facturxPdf(uuid) ?: return@LaunchedEffect
            } else {
                repo?.pdfBytes(uuid) ?: return@LaunchedEffect
            }
            // The cache name is cacheKey when given, else the uuid. The "-facturx" suffix keeps
            // the two variants of one document from overwriting each other.
            val dest = pdfCacheFile(context, cacheKey ?: if (facturx) "$uuid-facturx" else uuid)
            withContext(Dispatchers.IO) { dest.writePdf(bytes) }
            // The file is published before rendering, so the share button appears even when no
            // page renders.
            file = dest
            // Rendering is CPU-bound and runs on the Default dispatcher, off the main thread.
            pages = withContext(Dispatchers.Default) { renderPdf(dest) }
            // An empty list means renderPdf hit a failure on the first page or the PDF has zero
            // pages.
            if (pages.isEmpty()) error = "Document PDF illisible ou vide."
        } catch (e: Exception) {
            // Any failure in fetching, writing or rendering is turned into user-facing text by the
            // store.
            error = store.errorText(e)
        }
        loading = false
    }

    // Keep the screen secured while the document is visible.
    KrmSecureScreen()

    // onDispose runs when uuid changes or the screen leaves composition, and it frees the native
    // memory of the rendered bitmaps.
    DisposableEffect(uuid) {
        onDispose {
            pages.forEach { it.recycle() }
        }
    }

    val screenTitle = title ?: if (facturx) "Factur-X" else "Aperçu PDF"
    KrmScaffold(
        title = screenTitle,
        onBack = { nav.popBackStack() },
        actions = {
            file?.takeIf { it.exists() }?.let { f ->
                IconButton(onClick = { sharePdf(context, f) }) {
                    Icon(Icons.Filled.Share, null, tint = KrmTheme.Gray.g900)
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(KrmTheme.Gray.g100),
        ) {
            when {
                loading -> KrmLoading(Modifier.fillMaxSize(), "Chargement du PDF…")
                // The full-screen empty state is shown only when nothing rendered. A partial
                // render with an error shows a banner above the pages it has.
                error != null && pages.isEmpty() -> KrmEmptyState(
                    icon = Icons.Filled.PictureAsPdf,
                    title = "PDF indisponible",
                    message = error,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Column(Modifier.fillMaxSize()) {
                    error?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                    ) {
                        // Each page becomes one card, with its bitmap scaled to the card's width.
                        itemsIndexed(pages) { _, bmp ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(KrmTheme.radiusCard),
                                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                                colors = CardDefaults.cardColors(containerColor = KrmTheme.cardBackground),
                            ) {
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = null,
                                    contentScale = ContentScale.FillWidth,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The second parameter receives the full cache key, not only the uuid, and the file lands in
 * cacheDir/documents.
 */
private fun pdfCacheFile(context: Context, uuid: String): File =
    File(File(context.cacheDir, "documents"), "$uuid.pdf")

private fun File.writePdf(bytes: ByteArray) {
    // The documents directory is created on first write, and writeBytes replaces any earlier
    // content of the same key.
    parentFile?.mkdirs()
    writeBytes(bytes)
}

/**
 * Returns the pages rendered before any failure. An exception or out-of-memory error ends the
 * loop, but the bitmaps already produced are kept.
 */
private fun renderPdf(file: File): List<Bitmap> {
    val out = mutableListOf<Bitmap>()
    var pfd: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    try {
        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd)
        for (i in 0 until renderer.pageCount) {
            renderer.openPage(i).use { page ->
                val ratio = page.height.toFloat() / page.width.toFloat()
                val height = (PDF_RENDER_WIDTH * ratio).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(PDF_RENDER_WIDTH, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The white fill means areas the page leaves transparent show as white, not as
                // transparent pixels.
                canvas.drawColor(Color.WHITE)
                // Null clip and transform make the page scale to fill the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                out += bitmap
            }
        }
    } catch (e: Exception) {
        // Unreadable PDF: keep whatever pages were rendered.
    } catch (e: OutOfMemoryError) {
        // Not enough memory for the next page: keep whatever pages were rendered.
    } finally {
        // The renderer is closed before its file descriptor, and each close sits in runCatching so
        // a close error cannot replace the returned pages.
        runCatching { renderer?.close() }
        runCatching { pfd?.close() }
    }
    return out
}

private fun sharePdf(context: Context, file: File) {
    // getUriForFile throws unless the file lies under a path exposed by the provider registered
    // with this authority.
    val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, file.name)
        // The clip data together with the read flag grants the receiving app temporary read access
        // to the URI.
        clipData = ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The NEW_TASK flag lets the chooser start from a context that may not be an Activity.
    val chooser = Intent.createChooser(send, "Partager le PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failure to launch the chooser is ignored without telling the user.
    runCatching { context.startActivity(chooser) }
}
