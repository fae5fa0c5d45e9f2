/*
 * Renders an email body in Compose: a full-width dialog puts a titled scaffold around the body
 * content, a bar shows a truncation note and a button to load images, and a WebView shows HTML.
 * The WebView runs with JavaScript and network access off. When there is no HTML, the body falls
 * back to selectable plain text. Every link tap is held in state and opens only after the user
 * confirms it in an AlertDialog, which then starts an ACTION_VIEW intent. wrap builds the complete
 * HTML document that the WebView loads.
 */
package com.renmefen.mobile.ui.communication

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Dialogue « message complet » en pleine largeur, fermé via le bouton retour
 * de la barre du haut.
 */
@Composable
fun MailFullBodyDialog(
    subject: String?,
    body: MailBody,
    onShowImages: (() -> Unit)? = null,
    loadingImages: Boolean = false,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the screen width instead of being held
    // to the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A null or blank subject, such as "  ", falls back to "Message complet". The back button
        // and the dialog's dismiss request both call the same onDismiss.
        KrmScaffold(
            title = subject?.takeIf { it.isNotBlank() } ?: "Message complet",
            onBack = onDismiss,
        ) { pad ->
            Box(Modifier.padding(pad)) { MailFullBodyDialogContent(
                body = body,
                onShowImages = onShowImages,
                loadingImages = loadingImages,
            ) }
        }
    }
}

/** Bandeau notes + bouton « Afficher les images » (partagé). */
@Composable
fun MailBodyNotesAndImagesBar(
    body: MailBody,
    onShowImages: (() -> Unit)?,
    loadingImages: Boolean,
) {
    // listOfNotNull drops the null, so notes stays "" unless truncated is exactly true. A null
    // truncated counts as false.
    val notes = listOfNotNull(
        if (body.truncated == true) "Message très long : affichage du texte seul." else null,
    ).joinToString(" ")
    // The button needs images that are remote and not yet shown (null imagesShown counts as not
    // shown), plus a callback to call.
    val showImagesBtn = body.remoteImages == true && body.imagesShown != true && onShowImages != null

    // When there is nothing to show, the function returns early so no empty padded row is drawn.
    if (notes.isEmpty() && !showImagesBtn) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (notes.isNotEmpty()) {
            // weight(1f) makes the note fill the remaining width and pushes the button to the end
            // of the row.
            Text(
                notes,
                modifier = Modifier.weight(1f),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
        }
        if (showImagesBtn) {
            // While images load, a spinner and a label take the button's place, so it cannot be
            // tapped again.
            if (loadingImages) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 6.dp).size(16.dp),
                    strokeWidth = 2.dp, color = krmPrimary,
                )
                Text("Chargement…", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            } else {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(KrmTheme.radiusControl))
                        .clickable { onShowImages?.invoke() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Image, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = krmPrimary)
                    Text("Afficher les images", modifier = Modifier.padding(start = 4.dp),
                        style = KrmTheme.font(12.5, FontWeight.SemiBold), color = krmPrimary)
                }
            }
        }
    }
}

/**
 * Rendu d'un message mail. WebView : JS OFF, réseau bloqué. Liens → confirmation
 * avant ouverture. Repli texte brut si pas de HTML.
 */
@Composable
fun MailBodyWebView(body: MailBody, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Holds the URL waiting for confirmation. Any non-null value shows the confirmation dialog
    // below.
    val pendingLink = remember { mutableStateOf<String?>(null) }
    val html = body.html

    if (!html.isNullOrBlank()) {
        // The document is rebuilt on every recomposition. The WebView only reloads it when the
        // resulting string differs from the last one loaded.
        val doc = wrap(html, body.css)
        // Dernier document chargé, pour ne recharger la WebView que s'il change.
        val lastLoaded = remember { mutableStateOf<String?>(null) }
        // factory creates and first loads the WebView. update runs on later recompositions, and
        // onRelease stops and destroys the view when it leaves the composition.
        AndroidView(
            modifier = modifier.background(KrmTheme.pageBackground),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // Together these settings block scripts, every network fetch (remote images
                    // included), file and content URIs, DOM storage and caching. Only the inline
                    // document renders.
                    settings.javaScriptEnabled = false
                    settings.blockNetworkLoads = true   // aucun chargement réseau (images distantes comprises)
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.domStorageEnabled = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.builtInZoomControls = true   // pincer pour zoomer librement
                    settings.displayZoomControls = false  // pas de +/- à l'écran
                    webViewClient = object : WebViewClient() {
                        // Every navigation is intercepted. Returning true keeps the WebView from
                        // following the link, which only opens through the confirmation dialog.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            pendingLink.value = request.url.toString()
                            return true
                        }
                    }
                    // Recording the loaded document right away stops the first update pass from
                    // loading the same string a second time.
                    loadDataWithBaseURL(null, doc, "text/html", "utf-8", null)
                    lastLoaded.value = doc
                }
            },
            update = { wv ->
                if (lastLoaded.value != doc) {
                    // Reloading only on a real change keeps the current scroll and zoom when
                    // recomposition happens for unrelated reasons.
                    wv.loadDataWithBaseURL(null, doc, "text/html", "utf-8", null)
                    lastLoaded.value = doc
                }
            },
            onRelease = { wv -> wv.stopLoading(); wv.destroy() },
        )
    } else {
        // A null or blank text shows "(message vide)". SelectionContainer lets the user select and
        // copy the fallback text.
        SelectionContainer {
            Text(
                body.text.orEmpty().ifBlank { "(message vide)" },
                modifier = modifier
                    .verticalScroll(rememberScrollState())
                    .padding(KrmTheme.spacing),
                style = KrmTheme.bodyFont,
                color = KrmTheme.Gray.g800,
            )
        }
    }

    // Dismissing the dialog, tapping Annuler or tapping Ouvrir all clear pendingLink, which closes
    // the dialog.
    pendingLink.value?.let { href ->
        AlertDialog(
            onDismissRequest = { pendingLink.value = null },
            title = { Text("Ouvrir ce lien ?") },
            text = { Text(href, style = KrmTheme.bodyFont) },
            confirmButton = {
                TextButton(onClick = {
                    pendingLink.value = null
                    runCatching {
                        // runCatching swallows failures such as no app handling the URI.
                        // FLAG_ACTIVITY_NEW_TASK allows the start when the context is not an
                        // Activity.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("Ouvrir") }
            },
            dismissButton = { TextButton(onClick = { pendingLink.value = null }) { Text("Annuler") } },
        )
    }
}

/** Enveloppe le HTML dans un document avec viewport + style lisible. */
private fun wrap(html: String, css: String?): String {
    // Escapes the closing style tag so the message CSS cannot end its style element early:
    // "a{}</style><b>" becomes "a{}<\/style><b>".
    val safeCss = (css ?: "").replace("</style>", "<\\/style>")
    // Base styles come first and the message CSS comes in a second block, so message rules win
    // when selectors are equally specific. Blank CSS leaves out the second block. The HTML is
    // placed into the body as-is.
    return """<html><head><meta name="viewport" content="width=device-width, initial-scale=1">""" +
        """<style>body{font-family:sans-serif;font-size:15px;color:#111;margin:12px;word-wrap:break-word}""" +
        """img{max-width:100%;height:auto}table{max-width:100%}</style>""" +
        (if (safeCss.isNotBlank()) """<style>$safeCss</style>""" else "") +
        """</head><body>$html</body></html>"""
}
