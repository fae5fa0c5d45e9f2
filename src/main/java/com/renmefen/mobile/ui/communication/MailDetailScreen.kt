/*
 * Shows one e-mail and runs every action on it. The detail, loading flag, error, full body and AI
 * draft state are keyed on uuid, so opening another mail resets them; dialog and sheet flags use
 * plain remember. On entry an effect loads the detail and marks the mail read, and MailJulesBridge
 * can push a draft that opens the AI reply sheet. The LazyColumn renders from the snapshot d,
 * while buttons only flip flags that open the dialogs and sheets declared after the scaffold.
 * Server actions run in the screen scope and report failures through the shared error holder shown
 * at the top of the list.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.shell.JulesMailBus
import com.renmefen.mobile.ui.shell.popBack
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fiche d'un e-mail : en-tête, statut Jules, extrait et message complet (images à la demande),
 * pièces jointes, rattachements, classement (manuel ou IA), réponse, réponse IA et transfert.
 */
@Composable
fun MailDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val session = store.session ?: return
    val scope = rememberCoroutineScope()
    // Both repositories are rebuilt when the session changes, which also restarts the loading
    // effect below.
    val repo = remember(session) { CommunicationRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val primary = krmPrimary
    val detail = remember(uuid) { mutableStateOf<MailDetail?>(null) }
    val loading = remember(uuid) { mutableStateOf(true) }
    val error = remember(uuid) { mutableStateOf<String?>(null) }
    val fullBody = remember(uuid) { mutableStateOf<MailBody?>(null) }
    // showFull is not keyed on uuid but fullBody is, so after a uuid change the dialog stays
    // hidden until a body is loaded again.
    val showFull = remember { mutableStateOf(false) }
    val fullLoading = remember { mutableStateOf(false) }
    var imagesLoading by remember { mutableStateOf(false) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val confirmUnlink = remember { mutableStateOf<MailLink?>(null) }
    var folders by remember { mutableStateOf<MailFolders?>(null) }
    var refileOpen by remember { mutableStateOf(false) }
    var linkOpen by remember { mutableStateOf(false) }
    var replyOpen by remember { mutableStateOf(false) }
    var forwardOpen by remember { mutableStateOf(false) }
    var aiReplyOpen by remember { mutableStateOf(false) }
    // The AI draft and its notice belong to one mail and are reset when uuid changes.
    var aiDraft by remember(uuid) { mutableStateOf<String?>(null) }
    var aiNotice by remember(uuid) { mutableStateOf<String?>(null) }
    // Modules dont l'utilisateur voit les fiches : seuls ces rattachements sont navigables.
    val visibleIds = listOf("customers", "affaires", "projects", "tickets").filter { store.hasModule(it) }.toSet()

    // The effect restarts when repo or uuid changes. markRead is called only when the load
    // produced a detail, and runCatching discards any failure.
    LaunchedEffect(repo, uuid) {
        loadMailDetail(repo, uuid, store, error, detail, loading)
        // L'ouverture vaut lecture ; un échec n'empêche pas la lecture.
        if (detail.value != null) runCatching { repo.markRead(uuid, true) }
    }
    // When the bridge delivers text, it becomes the AI draft, the AI reply sheet opens, and the
    // notice is shown in the list.
    MailJulesBridge(uuid) { text ->
        aiDraft = text; aiReplyOpen = true; aiNotice = MAIL_JULES_DRAFT_NOTICE
    }

    // d is a snapshot for this composition, and the lambdas below capture it.
    val d = detail.value
    KrmScaffold(
        title = d?.subject?.ifBlank { null } ?: "(sans objet)",
        onBack = { nav.popBack() },
        actions = {
            if (d != null) {
                // Forward and mark-unread appear only once the detail is loaded.
                IconButton(onClick = { forwardOpen = true }) { Icon(Icons.AutoMirrored.Filled.Forward, "Transférer", tint = primary) }
                IconButton(onClick = {
                    scope.launch {
                        // The screen leaves only if marking unread succeeded. Otherwise it stays
                        // and shows the error.
                        try { repo.markRead(uuid, false); nav.popBack() } catch (e: Exception) { error.value = store.errorText(e) }
                    }
                }) { Icon(Icons.Filled.MarkEmailUnread, "Marquer non lu", tint = primary) }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error banner is the first item, whether or not a detail exists.
            error.value?.let { item { KrmErrorBanner(it) } }
            // With no detail, the loader shows only while loading. A failed load leaves just the
            // banner, and return@LazyColumn stops adding items.
            if (d == null) {
                if (loading.value) item { KrmLoading() }
                return@LazyColumn
            }
            item {
                KrmCard(padding = 14.dp) {
                    // A blank sender name is dropped. Name "" with email "x@y" shows "<x@y>".
                    Text(listOfNotNull(d.fromName?.takeIf { it.isNotBlank() }, d.fromEmail?.let { "<$it>" }).joinToString(" "),
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
                    d.recipient?.let { Text("À : $it", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
                    // A blank relative time and null account or folder are dropped, and the rest
                    // are joined with " · ".
                    Text(listOfNotNull(relativeTime(d.receivedAt).ifBlank { null }, d.account?.email, d.folder).joinToString(" · "),
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    d.customer?.name?.let { Text("Client : $it", color = KrmTheme.Gray.g700, style = KrmTheme.captionFont) }
                    // The Jules badge and summary appear only when MailJulesStatus.view returns a
                    // value.
                    MailJulesStatus.view(d.julesStatus, d.julesStatusLabel, d.julesSummary)?.let { v ->
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            KrmBadge(v.tone, v.text, leadingIcon = Icons.Filled.AutoAwesome)
                        }
                        v.summary?.let { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmSecondaryButton("Répondre", Modifier.weight(1f), icon = Icons.Filled.Reply) { replyOpen = true }
                    KrmSecondaryButton("Réponse IA", Modifier.weight(1f), icon = Icons.Filled.AutoAwesome) { aiReplyOpen = true }
                }
            }
            // The Jules card appears only for users with canUseJules. Its focus uses the full body
            // when loaded, otherwise null.
            if (store.canUseJules) item {
                MailJulesCard(false) { prompt -> JulesMailBus.ask(mailJulesFocus(d, fullBody.value), prompt) }
            }
            aiNotice?.let { item { Text(it, color = KrmTheme.successText, style = KrmTheme.captionFont) } }
            // The excerpt item receives the same full-body holders that the dialog below reads.
            item { MailExcerptItem(d, fullBody, showFull, repo, scope, fullLoading, uuid, store, error) }
            // The attachments section appears only for a non-empty list. The value AttachmentsItem
            // returns is invoked with the item scope.
            d.attachments?.takeIf { it.isNotEmpty() }?.let { atts ->
                item { AttachmentsItem(atts, scope, gedRepo, error, viewing, primary)(this) }
            }
            // Links go to MailLinksSection with visibleIds, and its unlink requests land in
            // confirmUnlink.
            d.links?.takeIf { it.isNotEmpty() }?.let { links ->
                item { MailLinksSection(links, nav, visibleIds, primary, confirmUnlink) }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmSecondaryButton("Rattacher…", Modifier.weight(1f), icon = Icons.Filled.Link) { linkOpen = true }
                    KrmSecondaryButton("Classer…", Modifier.weight(1f), icon = Icons.Filled.Folder) {
                        refileOpen = true
                        // Folders are fetched only while still null. A failure leaves them null,
                        // so the next open retries, and meanwhile the dialog lists only the AI
                        // option.
                        scope.launch { if (folders == null) folders = runCatching { repo.folders() }.getOrNull() }
                    }
                }
            }
        }
    }

    // The dialog needs both showFull and a loaded body.
    if (showFull.value) fullBody.value?.let { b ->
        MailFullBodyDialog(d?.subject, b, loadingImages = imagesLoading, onShowImages = {
            scope.launch {
                imagesLoading = true
                // The body is reloaded with images. If the request fails, the current body is kept
                // and no error is shown.
                runCatching { repo.body(uuid, images = true) }.getOrNull()?.let { fullBody.value = it }
                imagesLoading = false
            }
        }, onDismiss = { showFull.value = false })
    }
    viewing.value?.let { f -> GedViewerDialog(f, onDismiss = { viewing.value = null }) }
    // The confirmation is cleared before the request starts, so the dialog closes even if the
    // unlink fails.
    confirmUnlink.value?.let { link ->
        AlertDialog(
            onDismissRequest = { confirmUnlink.value = null },
            title = { Text("Retirer le rattachement ?") },
            text = { Text("${link.typeLabel ?: link.kind.orEmpty()} : ${link.label ?: "—"}") },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnlink.value = null
                    scope.launch { try { unlinkMailLink(repo, uuid, link, detail) } catch (e: Exception) { error.value = store.errorText(e) } }
                }) { Text("Retirer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmUnlink.value = null }) { Text("Annuler") } },
        )
    }
    if (refileOpen) {
        AlertDialog(
            onDismissRequest = { refileOpen = false },
            title = { Text("Classer l'e-mail") },
            text = {
                Column {
                    Text("Classer avec l'IA", color = primary, style = KrmTheme.font(15, FontWeight.SemiBold),
                        modifier = Modifier.fillMaxWidth().clickable {
                            refileOpen = false
                            // The dialog closes before the request. Any exception from the AI
                            // refile goes to the screen's error banner.
                            scope.launch { try { refileWithAiAndReload(repo, uuid, store, error, detail, loading) } catch (e: Exception) { error.value = store.errorText(e) } }
                        }.padding(vertical = 10.dp))
                    // The current folder, matched to d.folder by name, is drawn in the primary
                    // colour. Folders are moved by name.
                    folders?.folders.orEmpty().forEach { f ->
                        Text(f.name, color = if (f.name == d?.folder) primary else KrmTheme.Gray.g900, style = KrmTheme.bodyFont,
                            modifier = Modifier.fillMaxWidth().clickable {
                                refileOpen = false
                                scope.launch { try { refileAndReload(repo, uuid, f.name, store, error, detail, loading) } catch (e: Exception) { error.value = store.errorText(e) } }
                            }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { refileOpen = false }) { Text("Annuler") } },
        )
    }
    if (linkOpen) {
        // The sheet closes as soon as a target is picked, and the link request then runs in the
        // screen scope.
        MailLinkSheet(repo, onDismiss = { linkOpen = false }) { kind, hit ->
            linkOpen = false
            scope.launch { try { linkMailHit(repo, uuid, kind, hit, detail) } catch (e: Exception) { error.value = store.errorText(e) } }
        }
    }
    // The reply is pre-filled with the sender's address and name, a replySubject subject and the
    // mail's customer uuid.
    if (d != null && replyOpen) {
        MailComposeSheet(toEmail = d.fromEmail.orEmpty(), toName = d.fromName, subject = replySubject(d.subject), replyToUuid = uuid,
            customerUuid = d.customer?.uuid, onDismiss = { replyOpen = false }, onSent = { replyOpen = false })
    }
    if (d != null && forwardOpen) {
        // The forward has no recipient. Its body quotes the loaded full text when non-blank,
        // otherwise the excerpt, and d supplies the original attachments.
        MailComposeSheet(subject = forwardSubject(d.subject), forwardedBody = forwardBody(d, fullBody.value?.text?.ifBlank { null }),
            forwardedAttachmentDetail = d, onDismiss = { forwardOpen = false }, onSent = { forwardOpen = false })
    }
    if (d != null && aiReplyOpen) {
        // key(aiDraft) recreates the sheet when a new draft arrives, because MailAiReplySheet
        // reads the draft only into its initial state.
        key(aiDraft) {
            // Dismissing clears the draft and notice. Sending also reloads the detail so the new
            // state is shown.
            MailAiReplySheet(uuid, d, aiDraft, onDismiss = { aiReplyOpen = false; aiDraft = null; aiNotice = null },
                onSent = { aiReplyOpen = false; aiDraft = null; aiNotice = null; scope.launch { loadMailDetail(repo, uuid, store, error, detail, loading) } })
        }
    }
}

/** Feuille de rattachement : type de fiche, recherche, choix de la cible. */
@Composable
internal fun MailLinkSheet(repo: CommunicationRepository, onDismiss: () -> Unit, onPick: (String, LinkableHit) -> Unit) {
    val store = LocalAuthStore.current
    // The first LINK_KINDS key is the initial record type.
    val kind = remember { mutableStateOf(LINK_KINDS.first().first) }
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<LinkableHit>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect restarts, cancelling the previous run, on each kind or query change. Only a
    // non-empty query waits for the debounce, so the empty query loads at once. The check uses the
    // raw text, so " " waits and then searches "".
    LaunchedEffect(kind.value, q) {
        if (q.isNotEmpty()) delay(store.runtime.searchDebounce)
        error = null
        // On failure the previous hits stay listed under the error.
        try { hits = repo.linkable(kind.value, q.trim()) } catch (e: Exception) { error = store.errorText(e) }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss, containerColor = KrmTheme.cardBackground) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding().padding(horizontal = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Rattacher l'e-mail", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LINK_KINDS.forEach { (k, label) -> KrmChip(label, kind.value == k) { kind.value = k } }
            }
            KrmSearchBar(query = q, onQueryChange = { q = it }, placeholder = "Rechercher…")
            error?.let { KrmErrorBanner(it) }
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by hit id, so ids need to be unique within one result list.
                items(hits, key = { it.id }) { hit ->
                    Column(Modifier.fillMaxWidth().clickable(onClick = linkPickAction(onPick, hit, kind)).padding(vertical = 10.dp)) {
                        Text(hit.label ?: "—", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
                        hit.sub?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
                    }
                    KrmDivider()
                }
            }
        }
    }
}
