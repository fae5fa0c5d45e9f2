/*
 * Shows the employee announcements feature: a paged list screen and a detail screen, both building
 * an AnnouncementRepository from the current session and reading through
 * withContext(ApiCacheBypass) so results are fetched fresh. The list screen keeps its page, meta
 * and items in remembered Compose state and reloads page 1 on first display, on pull-to-refresh
 * and on each ON_RESUME, which is how read changes made in the detail show up after navigating
 * back. The detail screen loads one announcement by uuid, may mark it read automatically, and
 * drives acknowledgement through the shared ack() helper, whose responses are merged back by
 * applyRead. Both screens push any unreadCount the API returns into the auth store, so the unread
 * counter stays in step with the server.
 */
package com.renmefen.mobile.ui.announcements

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoadMore
import com.renmefen.mobile.ui.components.rememberSensitiveFileOpener
import com.renmefen.mobile.ui.documents.docFmtDateTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Liste des annonces : pagination, pull-to-refresh, rechargement au retour
// (ON_RESUME), badge « Épinglée », cas NO_EMPLOYEE. Le détail gère
// lecture/accusé (receipt_mode) + pièces jointes.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnouncementsScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope(); val session = store.session
    // Rebuilt whenever the session object changes; null when there is no session, in which case
    // load() returns at once and no request is made.
    val repository = remember(session) { store.session?.let { AnnouncementRepository(it) } }
    var items by remember { mutableStateOf<List<AnnouncementDto>>(emptyList()) }
    var meta by remember { mutableStateOf<ListMetaDto?>(null) }
    var page by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var noEmployee by remember { mutableStateOf(false) }

    // Chargement d'une page ; au-delà de la première, les éléments sont ajoutés.
    suspend fun load(target: Int = 1) {
        if (repository == null) return
        // Page 1 shows the full-screen spinner only when the list is empty, so a refresh over
        // existing rows keeps them visible. For example, a refresh with 12 rows sets loading to
        // false, while the first load with 0 rows sets it to true.
        if (target > 1) loadingMore = true else loading = items.isEmpty()
        error = null
        try {
            // Données fraîches : contourne le cache API.
            val r = withContext(ApiCacheBypass) { repository.list(target) }
            noEmployee = false
            // A later page is appended to what is already shown; page 1 replaces the whole list. A
            // null items field counts as an empty page, so a page-1 response with no items empties
            // the list.
            items = if (target > 1) items + (r.items ?: emptyList()) else r.items ?: emptyList()
            meta = r.meta
            // The page the server reports wins over the requested one. Asking for page 3 with
            // meta.currentPage = 2 stores 2; with no meta it stores 3. The next "load more" then
            // asks for page + 1.
            page = r.meta?.currentPage ?: target
            r.unreadCount?.let { store.updateUnreadAnnouncements(it) }
        } catch (e: ApiException) {
            // An account with no linked employee record is not treated as an error: the list is
            // cleared and the dedicated state block replaces it. Any other failure keeps the
            // current rows and only sets the banner text.
            if (e.code == "NO_EMPLOYEE") {
                noEmployee = true; items = emptyList()
            } else {
                error = store.errorText(e)
            }
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        // Reached after success and after both catch branches, so the spinners stop even when the
        // call fails.
        loading = false; loadingMore = false
    }

    // Keyed on repository, so a new session triggers a fresh first-page load.
    LaunchedEffect(repository) { load() } // premier chargement

    // Recharge au retour sur l'écran, sauf si un chargement est en cours.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !loading) {
                scope.launch { load() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Recomputed from items on every recomposition; the list, the empty check and the row keys all
    // use this ordered copy.
    val shown = AnnouncementLogic.ordered(items)

    KrmScaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            KrmPageHeader(icon = Icons.Filled.Campaign, title = "Annonces",
                subtitle = if (noEmployee) "Indisponible"
                           else AnnouncementLogic.subtitle(store.unreadAnnouncements, meta?.total))
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Order matters: the spinner wins, then the no-employee block, then the empty
                // block. A failed first load therefore shows "Aucune annonce" under the error
                // banner.
                when {
                    loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = krmPrimary) }
                    noEmployee -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        KrmEmptyState(Icons.Filled.Info,
                            "Annonces indisponibles, votre compte n’est relié à aucune fiche salarié.",
                            "Contactez le service RH pour accéder à vos annonces.")
                    }
                    shown.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        KrmEmptyState(Icons.Filled.Campaign,
                            "Aucune annonce", "Les communications de l’entreprise apparaîtront ici.")
                    }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by uuid, so each key must be unique across all appended
                        // pages; LazyColumn rejects duplicate keys.
                        items(shown, key = { it.uuid!! }) { a ->
                            AnnouncementRow(a) { nav.navigate("announcements/${a.uuid}") }
                            HorizontalDivider(color = KrmTheme.Gray.g100)
                        }
                        // Pagination : charger la suite quand le meta n'est
                        // pas en dernière page.
                        val hasMore = (meta?.lastPage ?: 1) > 1 &&
                            (meta?.currentPage ?: 1) < (meta?.lastPage ?: 1)
                        if (hasMore) {
                            item {
                                KrmLoadMore(true, loadingMore, shown.size, meta?.total, "annonces") {
                                    // Requests the page after the one last reported by the server;
                                    // the footer gets loadingMore to show progress while it runs.
                                    scope.launch { load(page + 1) }
                                }
                            }
                        }
                        // Adds fixed empty space after the last row, or after the footer when one
                        // is shown.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
    }
}

// ── Ligne ─────────────────────────────────────────────────────────────────── //
@Composable
private fun AnnouncementRow(a: AnnouncementDto, onClick: () -> Unit) {
    val primary = krmPrimary
    // Drives both the red dot and the bold title weight below.
    val unread = AnnouncementLogic.isUnread(a)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Icône sur pastille primaire à 10 % (punaise si épinglée).
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp))
                .background(primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // Only the pin icon gets a content description; the megaphone icon is decorative and
            // passes null.
            Icon(
                if (a.pinned == true) Icons.Filled.PushPin else Icons.Filled.Campaign,
                if (a.pinned == true) "Épinglée" else null, Modifier.size(18.dp), tint = primary,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Point de statut « non lu » (rouge danger) — avant le titre.
                if (unread) Box(Modifier.size(8.dp).clip(CircleShape).background(KrmTheme.danger))
                // A null or blank title falls back to the generic label.
                Text(a.title?.takeIf { it.isNotBlank() } ?: "Annonce", style = KrmTheme.font(15, if (unread) FontWeight.Bold else FontWeight.SemiBold),
                    color = KrmTheme.Gray.g900, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                // Only an explicit true shows the badge; null counts as not pinned.
                if (a.pinned == true) KrmBadge(null, "Épinglée", key = "pending")
            }
            a.excerpt?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The date text is left out when docFmtDateTime returns null.
                docFmtDateTime(a.publishedAt)?.let {
                    Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                // A null count is treated as 0, so the paperclip and the number appear only for
                // one or more attachments.
                if ((a.attachmentsCount ?: 0) > 0) {
                    Icon(Icons.Filled.AttachFile, "Pièces jointes", Modifier.size(13.dp), tint = KrmTheme.Gray.g500)
                    Text(a.attachmentsCount.toString(), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
            }
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp).padding(top = 2.dp), tint = KrmTheme.Gray.g300)
    }
}

// ── DÉTAIL ────────────────────────────────────────────────────────────────── //
@Composable
fun AnnouncementDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope(); val session = store.session
    // Built the same way as on the list screen; it is null without a session.
    val repository = remember(session) { store.session?.let { AnnouncementRepository(it) } }
    // Attachment taps go through this opener rather than a direct download.
    val openSecureFile = rememberSensitiveFileOpener()
    var item by remember { mutableStateOf<AnnouncementDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while an acknowledge request is running; it disables the confirm buttons and swaps
    // their label for "…".
    var acking by remember { mutableStateOf(false) }

    // Reporte l'état de lecture renvoyé par l'API sur l'annonce affichée.
    fun applyRead(res: AnnouncementDto) {
        item = item?.copy(read = res.read, readAt = res.readAt,
            acknowledgedAt = res.acknowledgedAt, canAcknowledge = res.canAcknowledge)
        res.unreadCount?.let { store.updateUnreadAnnouncements(it) }
    }

    // Re-runs when either the session's repository or the uuid changes.
    LaunchedEffect(repository, uuid) {
        val r = repository ?: return@LaunchedEffect
        try {
            val d = withContext(ApiCacheBypass) { r.show(uuid) }
            item = d
            // Lecture automatique selon le mode d'accusé.
            if (AnnouncementLogic.autoMarkRead(d, d.receiptMode)) {
                runCatching { withContext(ApiCacheBypass) { r.markRead(uuid, false) } }
                    .onSuccess { applyRead(it) }
            }
        } catch (e: ApiException) {
            // A not-found response gets the same text the empty state uses as its fallback; other
            // API errors go through the store's formatter.
            error = if (e.isNotFound) "Cette annonce n'est plus disponible (retirée ou expirée)."
                    else store.errorText(e)
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        // Cleared after success or a handled failure. The screen then shows either the item or the
        // error state.
        loading = false
    }

    val a = item
    KrmScaffold(title = "Annonce", onBack = { nav.popBackStack() }) { padding ->
        when {
            loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator(color = krmPrimary)
            }
            // Reached after loading when the fetch failed; the error text is shown, or the generic
            // "no longer available" message.
            a == null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                KrmEmptyState(Icons.Filled.BrokenImage,
                    error ?: "Cette annonce n'est plus disponible (retirée ou expirée).")
            }
            else -> {
                // "Accusé de réception" n'a de sens que si l'API en demande
                // un et qu'il n'a pas encore été donné.
                val mustAck = AnnouncementLogic.mustAcknowledge(a.receiptMode, a.acknowledgedAt)
                // Remembered without a key, so it is computed once from the first item shown here.
                // It starts true only for before_read, turns true once every attachment marked
                // « À lire » has been opened, and is passed on to the attachment and confirm checks.
                var scrolled by remember { mutableStateOf(a.receiptMode == "before_read") }
                var openedAtts by remember { mutableStateOf(emptySet<AnnouncementAttachment>()) }

                // receipt_mode=before_read : le contenu reste masqué tant
                // qu'il n'a pas été ouvert.
                var contentOpened by remember { mutableStateOf(!AnnouncementLogic.contentHidden(a, false)) }
                // Returns without a request when there is no repository. The error is cleared
                // before the call and acking is reset in finally, so the buttons come back after
                // success or failure. Only a successful response is merged through applyRead.
                fun ack() {
                    val repo = repository
                    if (repo == null) return
                    scope.launch { acking = true; error = null
                        try {
                            val r = withContext(ApiCacheBypass) { repo.markRead(uuid, true) }
                            applyRead(r)
                        }
                        catch (t: Exception) { error = store.errorText(t) }
                        finally { acking = false } }
                }
                Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (a.pinned == true) {
                            KrmBadge(label = "Épinglée", key = "neutral",
                                leadingIcon = Icons.Filled.PushPin)
                        }
                        if (mustAck) KrmBadge(label = "Accusé requis", key = "pending")
                    }

                    error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing)) }

                    Text(a.title?.takeIf { it.isNotBlank() } ?: "Annonce",
                        style = KrmTheme.font(22, FontWeight.ExtraBold), color = KrmTheme.Gray.g900,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing))
                    Text(run {
                        val p = AnnouncementLogic.byline(a.author, a.publishedAt)
                        if (p.byline.isBlank()) p.dateLine else "${p.byline} – ${p.dateLine}"
                    }, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g500,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 2.dp))
                    AnnouncementLogic.readState(a.readAt, a.acknowledgedAt, a.receiptMode)?.let { (kind, text) ->
                        KrmBadge(label = text,
                            key = if (kind == "ack") "approved" else "neutral",
                            modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 4.dp))
                    }

                    // before_read non ouvert → on masque le contenu (texte,
                    // métadonnées, PJ, résumé) et on propose le bouton.
                    if (!contentOpened && a.receiptMode == "before_read") {
                        // contentOpened is set before the request, so the content appears even if
                        // the acknowledge then fails; the failure only shows in the banner.
                        Button(onClick = { contentOpened = true; ack() },
                            modifier = Modifier.fillMaxWidth().padding(KrmTheme.spacing).height(KrmTheme.minTouchTarget),
                            enabled = !acking,
                            shape = RoundedCornerShape(KrmTheme.radiusControl),
                            colors = ButtonDefaults.buttonColors(containerColor = krmPrimary,
                                contentColor = KrmTheme.primaryContrast)) {
                            Text(if (acking) "…" else AnnouncementLogic.ACK_BUTTON_LABEL,
                                style = KrmTheme.font(15, FontWeight.SemiBold))
                        }
                    } else {
                        Text(a.bodyText?.takeIf { it.isNotBlank() } ?: "—",
                            style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700,
                            modifier = Modifier.padding(KrmTheme.spacing))
                    }

                    // Attachments and the summary follow the same gate as the body text, so they
                    // stay hidden until the content is opened.
                    if (contentOpened) {
                        val atts = a.attachments.orEmpty()
                        if (atts.isNotEmpty()) {
                            Surface(shape = RoundedCornerShape(KrmTheme.radiusControl), color = KrmTheme.Gray.g100,
                                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp)) {
                                Column {
                                    Text("Pièces jointes (${atts.size})", style = KrmTheme.font(12, FontWeight.Bold),
                                        color = KrmTheme.Gray.g700,
                                        modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp))
                                    Column(Modifier.padding(12.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        atts.forEach { att ->
                                            AttachmentRow(att, att.mustRead == true) {
                                                // Each attachment is fetched by its id from the
                                                // announcement endpoint and passed its filename for
                                                // display. One that reaches a viewer counts as opened;
                                                // once every « À lire » one has, scrolled turns true.
                                                scope.launch { openSecureFile.open(session ?: return@launch, "att-${att.id}", att.url, att.name, att.mime)?.let { error = it }
                                                    ?: run { openedAtts = openedAtts + att; if (atts.all { it.mustRead != true || it in openedAtts }) scrolled = true } }
                                            }
                                        }
                                        // The warning shows whenever
                                        // AnnouncementLogic.attachmentsAllOpened reports false for
                                        // this item and the scrolled flag.
                                        if (!AnnouncementLogic.attachmentsAllOpened(a, scrolled)) {
                                            Text("Ouvre toutes les pièces jointes marquées « À lire » pour pouvoir confirmer.",
                                                style = KrmTheme.captionFont, color = KrmTheme.warningText)
                                        }
                                    }
                                }
                            }
                        }
                        // The summary is suppressed when no source is given or when AI summaries
                        // are explicitly disallowed. A null aiResumeAllowed does not block it. For
                        // example, source set and flag null builds the summary; source set and
                        // flag false gives none.
                        val summary = if (a.summarySource == null || a.aiResumeAllowed == false) null
                            else AnnouncementLogic.summaryWithSource(a.aiSummary, a.summarySource)
                        if (!summary.isNullOrBlank()) {
                            Surface(shape = RoundedCornerShape(KrmTheme.radiusControl), color = KrmTheme.Gray.g100,
                                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp)) {
                                Column {
                                    Text("Résumé IA", style = KrmTheme.font(12, FontWeight.Bold),
                                        color = KrmTheme.Gray.g700,
                                        modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp))
                                    Text(summary, style = KrmTheme.font(13), color = KrmTheme.Gray.g700,
                                        modifier = Modifier.padding(12.dp))
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // The confirm area exists only once the content is visible and an
                    // acknowledgement is still owed.
                    if (contentOpened && mustAck) {
                        val need = AnnouncementLogic.ackNeedsContentOpened(a)
                        // Marks the effect's first run, so entering this block never acknowledges
                        // by itself.
                        val firstScroll = androidx.compose.runtime.remember { mutableStateOf(true) }
                        // Runs again whenever scrolled changes. The first run only clears the
                        // flag; a later run calls ack() when scrolled is true and the content must
                        // be opened first.
                        LaunchedEffect(a.uuid, scrolled) {
                            if (firstScroll.value) firstScroll.value = false
                            else if (scrolled && need) ack()
                        }
                        // Enabled state combines the count of required attachments, the scrolled
                        // flag, the open-first requirement and the in-flight flag.
                        val confirmable = AnnouncementLogic.canConfirm(
                            AnnouncementLogic.requiredAttachmentsTotal(a), scrolled, need, acking)
                        Button(onClick = { ack() },
                            modifier = Modifier.fillMaxWidth().padding(KrmTheme.spacing).height(KrmTheme.minTouchTarget),
                            enabled = confirmable,
                            shape = RoundedCornerShape(KrmTheme.radiusControl),
                            colors = ButtonDefaults.buttonColors(containerColor = krmPrimary,
                                contentColor = KrmTheme.primaryContrast)) {
                            Text(if (acking) "…" else AnnouncementLogic.ACK_LABEL,
                                style = KrmTheme.font(15, FontWeight.SemiBold))
                        }
                        // The hint is shown only while an open-first acknowledgement is still
                        // waiting on scrolled.
                        if (need && !scrolled) {
                            Text(AnnouncementLogic.ACK_HINT, style = KrmTheme.captionFont,
                                color = KrmTheme.Gray.g500,
                                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 12.dp))
                        }
                    }
                    // Shown once an acknowledgement date exists, including one set by applyRead.
                    // If the date can't be formatted, only "Accusé reçu" is shown.
                    if (a.acknowledgedAt != null) Text(
                        "Accusé reçu${docFmtDateTime(a.acknowledgedAt)?.let { " – $it" } ?: ""}",
                        style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing))
                }
            }
        }
    }
}

// ── Pièce jointe ──────────────────────────────────────────────────────────── //
@Composable
private fun AttachmentRow(att: AnnouncementAttachment, mustRead: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp), tint = krmPrimary)
        Column(Modifier.weight(1f)) {
            Text(att.name?.takeIf { it.isNotBlank() } ?: "Pièce jointe", style = KrmTheme.font(14, FontWeight.Medium),
                color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
            AnnouncementLogic.sizeLabel(att.size)?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
        }
        if (mustRead) KrmBadge(null, "À lire", key = "pending")
    }
}
