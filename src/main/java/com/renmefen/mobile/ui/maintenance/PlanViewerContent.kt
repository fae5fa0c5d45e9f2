/*
 * Builds the body of the plan viewer screen in Compose. It shows a one-line context strip, an
 * optional error banner, and a stacked area holding the plan's WebView, the selected element's
 * side panel and a loading overlay. All state comes in as shared Compose state holders. The code
 * reads them and writes back to rendering, reloadTick and selectedElement. The WebView is created
 * once per AndroidView with a JavaScript bridge, reloads only when the HTML text changes, and is
 * stopped and destroyed when released.
 */
package com.renmefen.mobile.ui.maintenance

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * PlanViewerContent — corps du Scaffold du viewer de plan.
 *
 * <p>Agglomère la bannière de contexte, la bannière d'erreur, la WebView
 * du plan, le panneau latéral d'élément et l'overlay de chargement.
 */
internal class PlanViewerContent(
    private val meta: MutableState<PlanDetailDto?>,
    private val htmlEditing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rendering: MutableState<Boolean>,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val openElement: State<(String) -> Unit>,
    private val html: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val reloadTick: MutableState<Int>,
    private val selectedElement: MutableState<String?>,
    private val nav: NavController,
) {
    /**
     * Lets the caller invoke the instance like a composable function with the Scaffold's inner
     * padding, so the column starts below the app bars.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                horizontalAlignment = Alignment.Start,
            ) {
                // Bannière de contexte compacte (lieu · éléments · niveau).
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(KrmTheme.Gray.g50)
                        .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(
                        Icons.Filled.Map, null,
                        modifier = Modifier.size(16.dp),
                        tint = KrmTheme.Gray.g400,
                    )
                    Text(
                        meta.value?.run {
                            // Keeps only non-null parts, so location "Hall A", elementsCount 12
                            // and level null give "Hall A · 12 élément(s)". If meta is null or
                            // every part is null, the result is null or blank, and the text falls
                            // back to the label for the current mode.
                            listOfNotNull(
                                location,
                                elementsCount?.let { "$it élément(s)" },
                                level?.let { "niveau $it" },
                            ).joinToString(" · ")
                        }?.takeIf { it.isNotBlank() }
                            ?: if (htmlEditing.value) "Édition du plan" else "Consultation du plan",
                        modifier = Modifier.weight(1f),
                        style = KrmTheme.captionFont, color = KrmTheme.Gray.g600,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The edit badge wins whenever editing is on. The read-only badge needs meta
                    // to be loaded with canEdit false or null, so no badge shows while meta is
                    // still null.
                    if (htmlEditing.value) {
                        EditModeBadge()
                    } else if (meta.value?.canEdit != true && meta.value != null) {
                        ReadOnlyBadge()
                    }
                }

                // This is shown whenever an error is set, even when HTML is already displayed
                // below it.
                error.value?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }

                // Children of the Box draw in order, so the side panel sits above the plan and the
                // overlay sits above both.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Reading the state once gives a stable local value that can be smart-cast and
                    // captured by the update lambda.
                    val htmlText = html.value
                    if (htmlText != null) {
                        // The keys are state holders and collaborators, not their values, so value
                        // changes do not rebuild this factory. AndroidView calls the factory only
                        // when it creates the view.
                        val levels = remember(
                            rendering,
                            htmlEditing,
                            store,
                            scope,
                            openElement,
                        ) {
                            {
                                    context: android.content.Context ->
                                WebView(context).apply {
                                    layoutParams = android.view.ViewGroup.LayoutParams(
                                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                    )
                                    // JavaScript must be on for the page script and for any call
                                    // into the interface registered below.
                                    settings.javaScriptEnabled = true
                                    // Zoom natif sans boutons, vue large ajustée à l'écran.
                                    settings.builtInZoomControls = true
                                    settings.displayZoomControls = false
                                    settings.useWideViewPort = true
                                    settings.loadWithOverviewMode = true
                                    // Stockage DOM actif ; aucun accès fichier ni contenu.
                                    settings.domStorageEnabled = true
                                    settings.allowFileAccess = false
                                    settings.allowContentAccess = false
                                    settings.allowFileAccessFromFileURLs = false
                                    settings.allowUniversalAccessFromFileURLs = false
                                    // File and content URIs are refused, and the page may not load
                                    // insecure HTTP subresources.
                                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                    isVerticalScrollBarEnabled = false
                                    isHorizontalScrollBarEnabled = false
                                    // The client receives the same rendering and editing holders,
                                    // so it shares state with this composable.
                                    webViewClient = PlanWebViewClient(
                                        rendering = rendering,
                                        editing = htmlEditing,
                                    )
                                    // The tag holds the HTML last loaded into this view. Starting
                                    // it empty makes the first update see a difference and load
                                    // the page.
                                    tag = ""
                                    // Bridge JS exposé au viewer sous le nom « KrmBridge ».
                                    addJavascriptInterface(
                                        PlanEditBridge(
                                            webView = this,
                                            session = { store.session },
                                            scope = scope,
                                            onOpenElement = { elementUuid -> openElement.value(elementUuid) },
                                        ),
                                        "KrmBridge",
                                    )
                                }
                            }
                        }
                        // This runs as onRelease when the AndroidView leaves composition. Loading
                        // is stopped before the WebView is destroyed.
                        val detach = remember {
                            { webView: WebView ->
                                webView.stopLoading()
                                webView.destroy()
                            }
                        }
                        // AndroidView runs this after creating the view and on each recomposition.
                        // Keying on htmlText gives a new lambda that captures new HTML.
                        val update = remember(htmlText, rendering) {
                            { webView: WebView ->
                                // Évite de recharger le même HTML à chaque recomposition.
                                if (webView.tag != htmlText) {
                                    webView.tag = htmlText
                                    // Rendering is set to true before the load so the overlay
                                    // appears at once, without waiting for the page.
                                    rendering.value = true
                                    // With a null base URL and null history URL, the text loads as
                                    // an HTML page in UTF-8 with nothing to resolve relative links
                                    // against.
                                    webView.loadDataWithBaseURL(
                                        null, htmlText, "text/html", "utf-8", null,
                                    )
                                }
                            }
                        }
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = levels,
                            update = update,
                            onRelease = detach,
                        )
                    } else if (!loading.value && error.value != null) {
                        // This appears only when there is no HTML, loading has finished and an
                        // error is set. Retry increments reloadTick, for example from 3 to 4.
                        KrmEmptyState(
                            icon = Icons.Filled.Map,
                            title = "Plan indisponible",
                            message = "Impossible de charger le viewer du plan.",
                            actionLabel = "Réessayer",
                            onAction = { reloadTick.value++ },
                        )
                    }

                    // Panneau latéral de l'élément sélectionné, superposé au plan.
                    selectedElement.value?.let { elementUuid ->
                        ElementSidePanel(
                            nav = nav,
                            uuid = elementUuid,
                            onClose = { selectedElement.value = null },
                        )
                    }

                    // Overlay pendant le chargement ou le rendu du plan.
                    if (loading.value || rendering.value) {
                        // With no HTML the overlay is fully opaque. Over an already loaded plan it
                        // uses alpha 0.6, so the plan stays faintly visible.
                        Box(
                            Modifier.fillMaxSize()
                                .background(
                                    Color.White.copy(
                                        alpha = if (htmlText == null) 1f else 0.6f,
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // When loading and rendering are both true, the loading message is
                            // shown.
                            KrmLoading(
                                message = if (loading.value) "Chargement du plan…" else "Affichage du plan…",
                            )
                        }
                    }
                }
            }
        }
}
