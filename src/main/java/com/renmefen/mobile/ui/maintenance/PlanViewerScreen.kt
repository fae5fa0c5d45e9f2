/*
 * Shows a maintenance plan as server-supplied HTML inside a WebView, and lists a contract's plans
 * so one can be opened. PlanViewerScreen fetches the plan metadata and the page HTML in parallel
 * through MaintenanceRepository and keeps both in state keyed on the plan uuid. It rebuilds the
 * WebView whenever the HTML or a reload counter changes. A JavaScript bridge named KrmBridge
 * carries element taps and edit requests from the page back into Compose state, which drives the
 * element side panel. Edit mode is held twice: what the next load asks for, and what the page now
 * shown was loaded with.
 */
package com.renmefen.mobile.ui.maintenance

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.util.MapsLauncher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Displays a plan in-app via a WebView, with sub-plan and element pickers,
 * an edit ⇄ preview toggle and a maps deep link.
 */

/** KrmBridge shim: forwards the page's element messages to the native
 *  `KrmBridge.openElement` and hides the page's own detail panel and popups. */
private val ELEMENT_PANEL_SHIM = """
(function () {
  if (!window.KrmBridge || !window.KrmBridge.openElement) return;
  window.webkit = window.webkit || {};
  window.webkit.messageHandlers = window.webkit.messageHandlers || {};
  window.webkit.messageHandlers.krmElement = { postMessage: function (u) { window.KrmBridge.openElement(String(u)); } };
  var s = document.createElement('style');
  s.textContent = '#detail,.leaflet-popup-pane{display:none!important}';
  document.head.appendChild(s);
})();
"""

/**
 * The lint warning is suppressed because the page needs scripts enabled for the KrmBridge
 * interface and the injected shim to work.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlanViewerScreen(nav: NavController, uuid: String, openElementUuid: String? = null) {
    // The session held by this store feeds both the repository and PlanEditBridge, and its
    // errorText turns failures into banner messages.
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes and is null without a session, in which
    // case load returns without fetching anything.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }

    // These states are keyed on uuid, so navigating to another plan starts them from scratch
    // instead of briefly showing the previous plan.
    var meta by remember(uuid) { mutableStateOf<PlanDetailDto?>(null) }
    var html by remember(uuid) { mutableStateOf<String?>(null) }
    var loading by remember(uuid) { mutableStateOf(true) }
    // Picker sheet toggles.
    var showChildren by remember { mutableStateOf(false) }
    var showElements by remember { mutableStateOf(false) }
    // It is seeded from openElementUuid, so a deep link opens that element's side panel as soon as
    // the screen appears.
    var selectedElement by remember(uuid) { mutableStateOf(openElementUuid) }
    // The Refresh and edit-toggle buttons bump this counter; it is a key of both the load effect
    // and the WebView, so each bump refetches and re-creates the page.
    var reloadTick by remember { mutableStateOf(0) }
    // Edit mode: the requested mode vs. the mode of the loaded page.
    var planEditing by remember(uuid) { mutableStateOf(false) }
    // This is set only after HTML arrives, so the badge and the toggle icon describe the page on
    // screen, not the mode that was requested.
    var htmlEditing by remember(uuid) { mutableStateOf(false) }
    // It is true from the moment new HTML is stored until onPageFinished, which keeps the spinner
    // over a WebView that is still blank.
    var rendering by remember(uuid) { mutableStateOf(false) }
    var planError by remember(uuid) { mutableStateOf<String?>(null) }

    // The load fetches metadata and HTML together, stores whatever succeeded and records which
    // mode the stored page was rendered in.
    suspend fun load() {
        val repo = repo ?: return
        loading = true
        planError = null
        // The requested mode is read once before any suspension, so a toggle during the fetch
        // cannot mislabel the page that comes back.
        val wantEdit = planEditing
        // coroutineScope returns only after both requests finish, and runCatching keeps one
        // failure from cancelling the other request.
        coroutineScope {
            val metaJob = async { runCatching { repo.plan(uuid) } }
            val htmlJob = async { runCatching { repo.planViewerHtml(uuid, edit = wantEdit) } }
            // A failed metadata call is silent and keeps the previous meta, so the title and
            // buttons stay as they were.
            metaJob.await().onSuccess { meta = it }
            // On failure, fall back to the mode of the page still shown.
            htmlJob.await()
                .onSuccess { if (it != html) rendering = true; html = it; htmlEditing = wantEdit }
                .onFailure { planError = store.errorText(it); planEditing = htmlEditing }
        }
        // loading is cleared after both results are applied, which re-enables the Refresh and edit
        // buttons.
        loading = false
    }
    // The effect restarts on a new repository, plan or reload tick, and restarting cancels any
    // load still in flight.
    LaunchedEffect(repo, uuid, reloadTick) { load() }

    val children = meta?.children.orEmpty()
    // The WebView bridge is built once per key, so it reads this holder to reach the current
    // setter rather than a stale lambda.
    val openElement = rememberUpdatedState(newValue = { e: String -> selectedElement = e })

    // Dismiss an open element sheet instead of leaving the plan.
    BackHandler(enabled = selectedElement != null) { selectedElement = null }

    KrmScaffold(
        title = meta?.title ?: "Plan",
        onBack = { nav.popBackStack() },
        actions = {
            val ctx = LocalContext.current
            val lat = meta?.latitude
            val lon = meta?.longitude
            if (MapsLauncher.canOpen(lat, lon)) {
                // Coordinates are read again at click time, so the link uses the latest metadata.
                IconButton(onClick = {
                    MapsLauncher.open(ctx, meta?.latitude, meta?.longitude, meta?.title ?: meta?.location)
                }) {
                    Icon(Icons.Filled.Place, contentDescription = "Ouvrir dans Maps", tint = primary)
                }
            }
            if (children.isNotEmpty()) {
                IconButton(onClick = { showChildren = true }) {
                    Icon(Icons.Filled.AccountTree, contentDescription = "Sous-plans", tint = primary)
                }
            }
            if (meta?.elements.orEmpty().any { it.uuid != null }) {
                // The button shows only if some element has a uuid, the same test the element
                // picker filters on.
                IconButton(onClick = { showElements = true }) {
                    Icon(Icons.Filled.GridView, contentDescription = "Éléments", tint = primary)
                }
            }
            if (meta?.canEdit == true) {
                // Toggle edit ⇄ preview and reload the plan.
                IconButton(
                    enabled = !loading,
                    onClick = { planEditing = !htmlEditing; selectedElement = null; reloadTick++ },
                ) {
                    // The toggle sets planEditing from htmlEditing, not from the last request.
                    // Example: the preview is shown (htmlEditing false), so a tap sets planEditing
                    // true and bumps reloadTick, and load fetches with edit = true. If that fetch
                    // fails, planEditing falls back to false and the icon stays Edit.
                    Icon(
                        if (htmlEditing) Icons.Filled.Visibility else Icons.Filled.Edit,
                        contentDescription = if (htmlEditing) "Aperçu" else "Éditer",
                        tint = primary,
                    )
                }
            }
            IconButton(enabled = !loading, onClick = { reloadTick++ }) {
                // Disabled while loading, so taps cannot stack reloads.
                Icon(Icons.Filled.Refresh, contentDescription = "Recharger")
            }
        },
        containerColor = KrmTheme.cardBackground,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The state is copied to a local so the null check smart-casts and the same string
            // feeds both the WebView and the overlays below.
            val page = html
            if (page != null) {
                // A reload or a new page re-creates the WebView.
                key(reloadTick, page) {
                    // AndroidView runs its factory only once per key, which is why a new page
                    // needs the surrounding key to change.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                addJavascriptInterface(
                                    object {
                                        // JavascriptInterface methods run on a WebView background
                                        // thread, so the call is posted to the view's UI thread
                                        // before it touches Compose state.
                                        @JavascriptInterface
                                        fun openElement(elementUuid: String) {
                                            post { openElement.value(elementUuid) }
                                        }

                                        // Dialogues d'édition du viewer : relayés par PlanEditBridge.
                                        private val edit = PlanEditBridge(this@apply, { store.session }, scope) { openElement.value(it) }

                                        // Edit requests from the page are delegated to
                                        // PlanEditBridge, and its return value goes back to the
                                        // calling script.
                                        @JavascriptInterface
                                        fun request(message: String) = edit.request(message)
                                    },
                                    "KrmBridge",
                                )
                                webViewClient = object : WebViewClient() {
                                    // Each finished load injects the shim, which routes the page's
                                    // element messages to openElement and hides its own detail
                                    // panel. Then the rendering spinner is cleared.
                                    override fun onPageFinished(view: WebView, url: String?) {
                                        view.evaluateJavascript(ELEMENT_PANEL_SHIM, null)
                                        rendering = false
                                    }
                                }
                                // With a null base URL, the HTML string is loaded directly, with
                                // no page URL to fetch.
                                loadDataWithBaseURL(null, page, "text/html", "UTF-8", null)
                            }
                        },
                    )
                }
            }
            when {
                // An error takes priority. After a failed reload the banner shows above the page
                // that is still loaded.
                planError != null -> KrmErrorBanner(planError!!, Modifier.padding(KrmTheme.spacing))
                // With no page and no load running, for example after a first fetch failed with no
                // error text, the empty state explains that the plan is unavailable.
                page == null && !loading -> KrmEmptyState(
                    Icons.Filled.Map,
                    "Plan indisponible",
                    "Impossible de charger le plan. Réessayez plus tard.",
                )
                (page == null && loading) || rendering -> KrmLoading()
            }
            // The badge follows htmlEditing, so it appears only once an edit-mode page has
            // actually loaded.
            if (htmlEditing) {
                Box(Modifier.align(Alignment.TopEnd).padding(KrmTheme.spacing)) { EditModeBadge() }
            }
            // The side panel overlays the WebView, and the BackHandler above closes it before
            // leaving the screen.
            selectedElement?.let { elementUuid ->
                ElementSidePanel(
                    uuid = elementUuid,
                    nav = nav,
                    onClose = { selectedElement = null },
                )
            }
        }
    }

    // Choosing a sub-plan pushes a new viewer route on top of this one, so Back returns to the
    // parent plan.
    if (showChildren) {
        KrmSearchPickerSheet(
            title = "Sous-plans",
            items = children.map {
                KrmPickerItem(it.uuid, it.name ?: "Plan", it.level?.let { l -> "Niveau $l" })
            },
            selected = null,
            searchPlaceholder = "Rechercher un sous-plan…",
            onDismiss = { showChildren = false },
            onSelect = { pick -> pick?.let { scope.launch { nav.navigate("maintenance/plan/$it") } } },
        )
    }
    if (showElements) {
        // Elements without a uuid are dropped because a picker item needs an id to open the side
        // panel.
        val els = meta?.elements.orEmpty().filter { it.uuid != null }
        KrmSearchPickerSheet(
            title = "Éléments",
            items = els.map {
                KrmPickerItem(
                    it.uuid!!,
                    it.name ?: it.library ?: "Élément",
                    listOfNotNull(it.library, it.layer).joinToString(" · ").ifEmpty { null },
                )
            },
            selected = null,
            searchPlaceholder = "Rechercher un élément…",
            onDismiss = { showElements = false },
            onSelect = { pick -> pick?.let { selectedElement = it } },
        )
    }
}

/**
 * The contract's plans load once per repository and contract, and each row opens the viewer route
 * for that plan.
 */
@Composable
fun ContractPlansScreen(nav: NavController, contractUuid: String) {
    val store = LocalAuthStore.current
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    var plans by remember(contractUuid) { mutableStateOf<List<PlanDto>?>(null) }
    // The error is not keyed on contractUuid, but each successful load clears it.
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repo, contractUuid) {
        val repo = repo ?: return@LaunchedEffect
        try {
            plans = repo.plans(contractUuid).items.orEmpty()
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the screen ends the effect instead of
            // showing an error.
            if (e is CancellationException) throw e
            error = store.errorText(e)
        }
    }
    KrmScaffold(title = "Plans", onBack = { nav.popBackStack() }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            error?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }
            val list = plans
            when {
                // The spinner shows only while there is neither a list nor an error, so a failed
                // first load shows just the banner.
                list == null && error == null -> KrmLoading()
                list != null && list.isEmpty() -> KrmEmptyState(
                    Icons.Filled.Map, "Aucun plan", "Aucun plan n'est rattaché à ce contrat.",
                )
                list != null -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by plan uuid so that list updates keep each row's state with
                    // its plan.
                    items(list, key = { it.uuid }) { plan ->
                        ListItem(
                            headlineContent = { Text(plan.name ?: "Plan") },
                            supportingContent = plan.location?.let { { Text(it) } },
                            leadingContent = { Icon(Icons.Filled.Map, contentDescription = null) },
                            modifier = Modifier.clickable { nav.navigate("maintenance/plan/${plan.uuid}") },
                        )
                    }
                }
            }
        }
    }
}

/** Small warning-coloured chip shown while the plan is in edit mode. */
@Composable
private fun EditModeBadge() {
    // The chip uses a 16 percent wash of the warning colour as its background, with full-strength
    // warning text on top.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(KrmTheme.radiusBadge))
            .background(KrmTheme.warning.copy(alpha = 0.16f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = KrmTheme.warningText,
        )
        Text(
            "Édition",
            color = KrmTheme.warningText,
            maxLines = 1,
            style = KrmTheme.font(11, FontWeight.SemiBold),
        )
    }
}
