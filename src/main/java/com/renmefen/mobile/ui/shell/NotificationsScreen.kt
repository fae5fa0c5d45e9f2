/*
 * Composable notification list that fetches paged notifications from the mobile API, filters them
 * by channel, marks them read, deletes them and opens their targets. All state lives in remembered
 * Compose values: items, meta and counts hold the merged pages, and pages records how many pages
 * are merged. A change of channel resets pages to 1 and calls load, which re-fetches page 1 and
 * then every further page already shown. Each server action (read, read all, delete) is followed
 * by load so the list and the unread counters reflect the server. NotificationsTopPanel shows the
 * same screen inside an overlay and closes it after a successful navigation.
 */
package com.renmefen.mobile.ui.shell

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.PageMetaDto
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.components.KrmTopPanelOverlay
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

/**
 * Écran Notifications. Lit `GET api/v1/mobile/notifications` (`KrmNotifPage`),
 * filtre par canal (tâches/infos, `KrmSegmented`), marque lues (`read`/`readAll`),
 * et route au tap via `deepLinkRoute` vers un onglet ou une route nav.
 */
@Composable
fun NotificationsScreen(nav: NavController, onDismiss: (() -> Unit)? = null) {
    val store = LocalAuthStore.current
    val accent = krmPrimary
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    var items by remember { mutableStateOf<List<KrmNotification>>(emptyList()) }
    var meta by remember { mutableStateOf<PageMetaDto?>(null) }
    // Number of pages currently merged into items; load re-fetches this many pages so a refresh
    // keeps what "Plus" revealed.
    var pages by remember { mutableStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    var counts by remember { mutableStateOf<KrmNotifCounts?>(null) }
    // "all" sends no channel parameter; the other values come from the segmented control keys
    // ("task", "notification").
    var channel by remember { mutableStateOf("all") }
    // Starts true and is only ever set false, so later refreshes keep the existing list on screen
    // instead of showing the spinner.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Fetches the page after the last merged one with the current channel filter and appends it to
    // the existing state.
    suspend fun loadMore() {
        loadingMore = true
        try {
            // Example: with pages = 2 and channel "task", q becomes {channel=task, page=3}.
            val q = (if (channel == "all") emptyMap() else mapOf("channel" to channel)) +
                (if (pages + 1 > 1) mapOf("page" to (pages + 1).toString()) else emptyMap())
            val next: KrmNotifPage = ApiClient.call(
                store.requireSession(), KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications", q, null,
            )
            // Rebuilds a page from current state so appending merges the new page's items, counts
            // and meta into it.
            val merged = KrmNotifPage(items, counts, meta).appending(next)
            items = merged.items; meta = merged.meta; counts = merged.counts
            // Reached only when the call succeeds; on failure the error is shown and pages stays
            // the same, so the next tap retries the same page.
            pages += 1
            // Keeps the store's unread badge in step with the totals of the merged result.
            store.setUnread(notifications = merged.counts?.total)
            store.applyNotifCounts(merged.counts)
        } catch (e: Exception) { error = store.errorText(e) }
        loadingMore = false
    }

    // Reloads from page 1 and replays the extra pages; on failure the previous items, meta and
    // counts are left untouched.
    suspend fun load() {
        try {
            val session = store.requireSession()
            val q = if (channel == "all") emptyMap() else mapOf("channel" to channel)
            val page: KrmNotifPage = ApiClient.call(
                session, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications", q, null,
            )
            var merged = page
            var p = 1
            // Recharger toutes les pages déjà chargées par « Plus ».
            while (p < pages && merged.hasMore) {
                merged = merged.appending(
                    ApiClient.call(
                        session, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications",
                        q + mapOf("page" to (p + 1).toString()), null,
                    ),
                )
                p += 1
            }
            // Pages may shrink here when fewer pages exist now, so a later loadMore continues from
            // the real last page.
            pages = p
            items = merged.items; meta = merged.meta
            counts = merged.counts
            // The error banner is cleared only by a successful load.
            error = null
            store.setUnread(notifications = merged.counts?.total)
            store.applyNotifCounts(merged.counts)
        } catch (e: Exception) { error = store.errorText(e) }
        loading = false
    }

    // Marks one notification read on the server; on failure it returns without reloading.
    suspend fun read(n: KrmNotification) {
        try {
            ApiClient.callVoid(store.requireSession(), "POST", "api/v1/mobile/notifications/read", mapOf("ids" to listOf(n.id)))
        } catch (e: Exception) { error = store.errorText(e); return }
        load()
    }

    // Same endpoint as read, but with "all" = true instead of an id list.
    suspend fun readAll() {
        try {
            ApiClient.callVoid(store.requireSession(), "POST", "api/v1/mobile/notifications/read", mapOf("all" to true))
        } catch (e: Exception) { error = store.errorText(e); return }
        load()
    }

    suspend fun dismiss(n: KrmNotification) {
        // Removes the row at once; the load after the DELETE runs even when the DELETE fails,
        // which brings the row back if the server still lists it.
        items = items.filterNot { it.id == n.id }
        try {
            ApiClient.callVoid(store.requireSession(), "DELETE", "api/v1/mobile/notifications/${n.id}")
        } catch (e: Exception) { error = store.errorText(e) }
        load()
    }

    // Null or zero gives an empty suffix; 3 gives " (3)".
    fun badge(n: Int?) = if ((n ?: 0) > 0) " ($n)" else ""

    suspend fun open(n: KrmNotification) {
        // Only notifications whose isRead is false or null are marked; the list is not reloaded
        // here.
        if (n.isRead != true) store.markNotificationsReadAsync(listOf(n.id))
        val raw = n.effectiveTarget.orEmpty()
        if (raw.isEmpty()) return
        val loopback = store.session?.baseUrl?.let { Emulator.rewrite(it) }?.trimEnd('/').orEmpty()
        val abs = if (raw.contains("://")) raw else "$loopback/${raw.trimStart('/')}"
        // A target that fails to parse is ignored silently.
        val uri = runCatching { Uri.parse(abs) }.getOrNull() ?: return
        val route = deepLinkRoute(uri)
        if (route != null) {
            // Routes known to ModuleRegistry switch tabs; any other route goes to the
            // NavController. A navigation exception counts as failure and falls through to link
            // handling.
            val ok = if (ModuleRegistry.byId(route) != null) {
                runCatching { navigateTab(nav, route) }.isSuccess
            } else {
                runCatching { nav.navigate(route) }.isSuccess
            }
            // The panel is closed only after a successful in-app navigation.
            if (ok) { onDismiss?.invoke(); return }
        }
        // Only http and https targets are handed to openKrmLink; other schemes that have no route
        // do nothing.
        if (uri.scheme?.lowercase() in listOf("http", "https")) {
            val launched = openKrmLink(ctx, store, abs)
            if (launched != KrmLinkTarget.Rejected) onDismiss?.invoke()
            else error = "Impossible d'ouvrir le lien."
        }
    }

    // Runs on first composition and on every channel change, restarting from a single page.
    LaunchedEffect(channel) {
        pages = 1
        load()
    }

    // Inside the overlay, back closes the panel; as a standalone screen, it pops the back stack.
    val back: () -> Unit = onDismiss ?: { nav.popBackStack() }
    KrmScaffold(
        title = "Notifications",
        onBack = back,
        onClose = onDismiss,
        actions = {
            IconButton(onClick = { scope.launch { readAll() } }) {
                Icon(Icons.Filled.DoneAll, contentDescription = "Tout lire", tint = accent)
            }
            IconButton(onClick = { scope.launch { load() } }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Actualiser", tint = accent)
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Option keys double as the channel query values; the badges come from the last
            // fetched counts.
            KrmSegmented(
                options = listOf(
                    "all" to "Toutes",
                    "task" to "Tâches${badge(counts?.task)}",
                    "notification" to "Infos${badge(counts?.notification)}",
                ),
                selected = channel,
                onSelect = { channel = it },
                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
            )
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing)) }
            when {
                loading -> KrmLoading()
                // The empty state is shown only without an error, so a failed first load shows
                // just the banner.
                items.isEmpty() && error == null ->
                    KrmEmptyState(Icons.Filled.Notifications, "Aucune notification")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by id keeps row state tied to the notification when items are removed
                    // or reloaded.
                    items(items, key = { it.id }) { n ->
                        SwipeToDeleteRow(n.isRead != true, onDelete = { scope.launch { dismiss(n) } }) {
                            ListRow(
                                leadingIcon = Icons.Filled.Notifications,
                                title = n.title.orEmpty(),
                                subtitle = n.body,
                                trailingText = n.createdAtHuman,
                                tag = n.module,
                                highlighted = n.isRead != true,
                                onClick = { scope.launch { open(n) } },
                            )
                            if (n.isRead != true) {
                                TextButton(onClick = { scope.launch { read(n) } }) {
                                    Text("Marquer lu", color = accent)
                                }
                            }
                        }
                    }
                    // The "more" footer depends on the merged meta, so it disappears once the last
                    // page is loaded.
                    if (KrmNotifPage(items, counts, meta).hasMore) {
                        item(key = "notif-more") {
                            ListFooter(loadingMore, onLoadMore = { scope.launch { loadMore() } })
                        }
                    }
                }
            }
        }
    }
}

/** Panneau superposé montrant [NotificationsScreen]. */
@Composable
fun NotificationsTopPanel(open: Boolean, nav: NavController, onDismiss: () -> Unit) {
    // Passes onDismiss through so a successful open or back action closes the overlay.
    KrmTopPanelOverlay(open) {
        NotificationsScreen(nav, onDismiss)
    }
}
