/*
 * Turns a raw link into a target and shows instance pages in an in-app WebView. `openKrmLink` and
 * `openKrmLinkIn` both ask `KrmLinkResolver` for a target, using candidate bases built from the
 * session's base URL. `openKrmLink` only stores a pending route in the `AuthStore` for native and
 * in-app targets, and opens external targets at once. `openKrmLinkIn` navigates straight away
 * through the `NavController`. `KrmInAppWebScreen` hosts the WebView and keeps title, progress and
 * back-history in Compose state. Its `WebViewClient` uses the same bases to decide which links
 * stay inside it.
 */
package com.renmefen.mobile.ui.shell

import android.net.Uri
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.SessionStore
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.krmPrimary

object KrmInAppWeb {
    /**
     * The `{url}` argument is filled by `route()` with `Uri.encode`, so the slashes and query of
     * the URL stay inside one path segment.
     */
    const val ROUTE = "inapp_web/{url}"

    /** Route de navigation vers une WebView in-app pour cette URL. */
    fun route(url: String): String = "inapp_web/${Uri.encode(url)}"

    /** Bases candidates pour résoudre une URL REÇUE DU SERVEUR :
     *  d'abord l'URL réécrite (émulateur), puis la configurée. */
    fun bases(store: AuthStore): List<String> {
        // With no session or no base URL this is empty and is filtered out below, so the list can
        // be empty. When the rewrite returns the same string, `distinct` keeps a single entry.
        val configurée = store.session?.baseUrl.orEmpty()
        return listOf(Emulator.rewrite(configurée), configurée)
            .filter { it.isNotBlank() }
            .distinct()
    }
}

/**
 * Ouvre « raw » : module natif si visible, sinon web in-app, sinon openJulesWebUrl.
 * Les cibles natives et in-app sont deposees comme route en attente dans le store.
 */
fun openKrmLink(context: Context, store: AuthStore, raw: String, screen: String? = null, params: Map<String, String> = emptyMap()): KrmLinkTarget {
    // Ids of the visible modules, gathered as a set so the resolver's predicate can test each
    // module id quickly.
    val visible = ModuleRegistry.visible(store).map { it.id }.toSet()
    // Native and in-app targets do not navigate here; they only set `store.pendingRoute`. Every
    // branch returns `t`, so the caller always learns what was chosen.
    return when (val t = KrmLinkResolver.resolve(raw, KrmInAppWeb.bases(store), { it in visible }, screen, params)) {
        is KrmLinkTarget.Native -> { store.pendingRoute = t.route; t }
        is KrmLinkTarget.InApp -> { store.pendingRoute = KrmInAppWeb.route(t.url); t }
        is KrmLinkTarget.External -> { openJulesWebUrl(context, t.url); t }
        // A rejected link has no side effect.
        KrmLinkTarget.Rejected -> t
    }
}

/**
 * Webview in-app. Barre de titre = titre de la page ; progression ;
 * bouton retour systeme = history web. Les liens de l'instance KRM restent dans ce webview ;
 * les autres liens http(s) passent par openJulesWebUrl, les autres schemes sont bloques.
 */
@Composable
fun KrmInAppWebScreen(nav: NavController, url: String) {
    val context = LocalContext.current
    val store = LocalAuthStore.current
    val start = remember(url) { url }
    // If `Uri.parse` throws, `runCatching` turns the failure into a null host, and the title then
    // starts empty.
    val startHost = remember(start) { runCatching { Uri.parse(start).host?.lowercase() }.getOrNull() }

    // The title shows the start host until the page reports a non-blank title of its own.
    var title by remember { mutableStateOf(startHost ?: "") }
    var progress by remember { mutableStateOf(0) }
    var web by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }

    // Only enabled while the web history can go back; otherwise system back falls through to the
    // default handling.
    BackHandler(enabled = canGoBack) { web?.goBack() }

    KrmScaffold(
        title = title,
        onBack = { nav.popBackStack() },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // File and content access are disabled, and mixed content is never
                        // allowed.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView, newProgress: Int) {
                                progress = newProgress
                            }
                            override fun onReceivedTitle(view: WebView, t: String?) {
                                if (!t.isNullOrBlank()) title = t
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest?,
                            ): Boolean {
                                // A request without a URL returns true, so the WebView does not
                                // load it.
                                val target = request?.url?.toString() ?: return true
                                val scheme = request.url?.scheme?.lowercase()
                                // Returning true blocks any scheme other than http or https, for
                                // example `mailto:`.
                                if (scheme != "http" && scheme != "https") return true
                                // A link counts as part of the instance when `resolveInstanceUrl`
                                // matches it against the same bases that `openKrmLink` uses.
                                val isKrm = KrmNativeRoutes.resolveInstanceUrl(
                                    target, KrmInAppWeb.bases(store),
                                ) != null
                                if (isKrm) return false // reste dans ce webview
                                openJulesWebUrl(context, target) // lien hors instance
                                return true
                            }

                            override fun doUpdateVisitedHistory(
                                view: WebView?,
                                urlNow: String?,
                                isReload: Boolean,
                            ) {
                                // Refreshed on each history update; this value drives the
                                // `BackHandler` above.
                                canGoBack = view?.canGoBack() == true
                            }
                        }
                        // The factory runs once, so a recomposition does not reload the page.
                        // Keeping `this` in `web` lets the back handler call `goBack`.
                        loadUrl(start)
                        web = this
                    }
                },
                onRelease = {
                    it.stopLoading()
                    it.destroy()
                },
            )

            // Progress is 0 before loading starts and 100 when it is done, so the bar only shows
            // in between. A value of 40 draws 0.4 of its width.
            if (progress in 1..99) {
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                    color = krmPrimary,
                )
            }
        }
    }
}

/**
 * Raccourci : ouvre un lien depuis un contexte NavController.
 * Resolution native -> webview in-app -> externe. Si la navigation native echoue,
 * repli sur la route webview de l'URL de l'instance.
 */
fun openKrmLinkIn(nav: NavController, context: Context, session: SessionStore.Session?, raw: String) {
    // Builds the same candidate bases as `KrmInAppWeb.bases`, but from the session passed in.
    val bases = (session?.baseUrl ?: "").let { b ->
        listOf(Emulator.rewrite(b), b).filter { it.isNotBlank() }.distinct()
    }
    // Worked out before resolving so it can serve as a WebView fallback if native navigation
    // fails.
    val resolvedInApp = KrmNativeRoutes.resolveInstanceUrl(raw, bases)
    // The predicate accepts every module, unlike `openKrmLink`, which accepts only visible ones.
    val target = KrmLinkResolver.resolve(raw, bases, { true })
    when (target) {
        is KrmLinkTarget.Native -> if (runCatching { nav.navigate(target.route) }.isFailure) {
            // If `navigate` throws, the resolved instance URL is opened in the WebView route
            // instead. When no instance URL was resolved, nothing opens.
            resolvedInApp?.let { runCatching { nav.navigate(KrmInAppWeb.route(it.toString())) } }
        }
        is KrmLinkTarget.InApp -> runCatching { nav.navigate(KrmInAppWeb.route(target.url)) }
        is KrmLinkTarget.External -> openJulesWebUrl(context, target.url)
        // Rejected links are ignored.
        KrmLinkTarget.Rejected -> Unit
    }
}
