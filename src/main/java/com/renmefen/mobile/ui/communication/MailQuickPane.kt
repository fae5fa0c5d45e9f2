/*
 * Shows a compact mailbox pane that swaps between a searchable, filterable list and the detail of
 * one mail without navigating, driven by a single remembered value, the selected uuid. The list
 * loads folder facets once, then reloads the first inbox page whenever the folder, the unread
 * toggle or the query changes, and it waits before reloading while the query is non-empty. The
 * detail loads the mail header first, then its body, and hosts reply, AI reply, forward,
 * mark-unread and image loading. Each of those actions opens its sheet or runs its call from its
 * own local state. Both views build a repository from the current session and skip every server
 * call when there is no session.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.krmSwipeDownToDismiss
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.shell.JulesMailBus
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Panneau compact « Boîte mail » : liste des mails (recherche, filtres)
 * et détail (lecture, réponse manuelle, réponse IA, images à la demande,
 * transfert) sans navigation.
 */
@Composable
fun MailQuickPane(
    modifier: Modifier = Modifier,
    onOpenFullModule: (uuid: String?) -> Unit,
) {
    // Null shows the list and any uuid shows that mail's detail. The two views replace each other
    // instead of stacking, so going back recreates the list with fresh remembered state: its items
    // start empty and it reloads.
    var selectedUuid by remember { mutableStateOf<String?>(null) }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Copied into a local val because a delegated property cannot be smart cast, and the
        // detail call needs a non-null String.
        val openUuid = selectedUuid
        if (openUuid == null) {
            MailQuickList(
                onOpen = { uuid -> selectedUuid = uuid },
                onOpenFullModule = { onOpenFullModule(null) },
            )
        } else {
            // The full-module callback reads selectedUuid when it runs, so it passes the uuid of
            // the mail that is currently open.
            MailQuickDetail(
                uuid = openUuid,
                onBack = { selectedUuid = null },
                onOpenFullModule = { onOpenFullModule(selectedUuid) },
            )
        }
    }
}

/**
 * Titre de barre d'outils : occupe l'espace restant de la ligne, sur une
 * seule ligne, élidé via [TextOverflow.Ellipsis] si trop long.
 */
@Composable
private fun RowScope.BarTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = KrmTheme.Gray.g900,
        style = KrmTheme.headingFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Mailbox list : search box, read/unread + folder filters, tappable rows. */
@Composable
private fun MailQuickList(
    onOpen: (uuid: String) -> Unit,
    onOpenFullModule: () -> Unit,
) {
    val authStore = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session object changes. It is null when there is no session, which
    // turns reload and markUnread into no-ops.
    val repo = remember(authStore.session) {
        authStore.session?.let { CommunicationRepository(it) }
    }
    var items by remember { mutableStateOf<List<MailItem>>(emptyList()) }
    var folders by remember { mutableStateOf<MailFolders?>(null) }
    // Holds a folder name, matched against folder.name, not an id. Null means all folders.
    var selectedFolder by remember { mutableStateOf<String?>(null) }
    var unreadOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Starts true so the first composition shows the spinner before the first reload finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Folder facets load once per repository, best effort.
    LaunchedEffect(repo) {
        // Failures are swallowed and folders stays null. That leaves only the Non lus chip and a
        // Tous chip showing a total of 0.
        runCatching { repo?.folders() }.getOrNull()?.let { folders = it }
    }

    // Fetches page 1 only. On an ordinary failure the previous items stay on screen under the
    // error banner. Cancellation is rethrown, so a run replaced by a newer effect stops without
    // writing an error and without clearing loading.
    suspend fun reload() {
        if (repo == null) return
        error = null
        // The folder choice travels as extra request parameters built by mailFolderParams from two
        // capability checks, while the folder argument to inbox stays null.
        val folderParams = mailFolderParams(
            listOfNotNull(selectedFolder), folders?.folders,
            authStore.hasCapability("communication.inbox.folder_id"),
            authStore.hasCapability("lists.facets.array"),
        )
        try {
            val page = repo.inbox(
                folder = null,
                unread = unreadOnly,
                search = query.takeIf { it.isNotBlank() },
                page = 1,
                extra = folderParams,
            )
            // A null item list is treated as empty, which shows the empty state.
            items = page.items ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = authStore.errorText(e)
        }
        loading = false
    }

    // A non-empty query is debounced before reloading.
    LaunchedEffect(repo, selectedFolder, unreadOnly, query) {
        if (query.isNotEmpty()) {
            delay(authStore.runtime.searchDebounce)
        }
        // The spinner is shown only when nothing is listed. With items already on screen, a reload
        // keeps them visible until the new page replaces them.
        loading = items.isEmpty()
        reload()
    }

    // Optimistic update: the row flips to unread locally at once, and the server call runs in the
    // background with any failure ignored. The list can therefore differ from the server until the
    // next reload.
    fun markUnread(message: MailItem) {
        if (repo == null) return
        items = items.map { if (it.uuid == message.uuid) it.copy(isRead = false) else it }
        scope.launch { runCatching { repo.markRead(message.uuid, read = false) } }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Header : titre du module + raccourci vers le module complet.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarTitle("Boîte mail")
            Icon(
                Icons.Filled.OpenInFull,
                contentDescription = "Ouvrir la Boîte mail",
                modifier = Modifier
                    .size(20.dp)
                    .clickable(onClick = onOpenFullModule),
                tint = KrmTheme.Gray.g500,
            )
        }

        // Search — debounced by the effect above when the query is non-empty.
        KrmSearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Objet, expéditeur, texte…",
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
        )

        // Filters — read/unread first, then folders.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Toggling restarts the reload effect because unreadOnly is one of its keys.
            KrmChip(label = "Non lus", selected = unreadOnly, onClick = { unreadOnly = !unreadOnly })
            // Tous clears the folder filter. Its count comes from folders.total and reads 0 while
            // the facets are unknown.
            KrmChip(
                label = "Tous (${folders?.total ?: 0})",
                selected = selectedFolder == null,
                onClick = { selectedFolder = null },
            )
            // Tapping the selected folder again deselects it, which has the same effect as Tous.
            folders?.folders?.forEach { folder ->
                KrmChip(
                    label = "${folder.name} (${folder.count ?: 0})",
                    selected = selectedFolder == folder.name,
                    onClick = {
                        selectedFolder = if (selectedFolder == folder.name) null else folder.name
                    },
                )
            }
        }

        error?.let {
            KrmErrorBanner(
                it,
                modifier = Modifier
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                    .padding(bottom = 8.dp),
            )
        }

        // The order of these checks matters. The spinner shows only while loading with no items.
        // An empty result after loading shows the empty state. Otherwise the list is shown, even
        // while a background reload is running.
        if (loading && items.isEmpty()) {
            KrmLoading()
        } else if (items.isEmpty()) {
            KrmEmptyState(
                icon = Icons.Filled.Email,
                title = "Aucun e-mail",
                message = "Modifiez la recherche ou les filtres.",
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Rows are keyed by uuid so they keep their identity across reloads. A page must
                // not contain the same uuid twice, because LazyColumn rejects duplicate keys.
                items(items, key = { it.uuid }) { message ->
                    MailQuickItem(
                        message = message,
                        onOpen = { onOpen(message.uuid) },
                        onMarkUnread = { markUnread(message) },
                    )
                }
            }
        }
    }
}

/**
 * Detail of one mail: loads the header and body for uuid, renders the sender, date and body, and
 * opens reply, AI reply and forward sheets from local flags.
 */
@Composable
private fun MailQuickDetail(
    uuid: String,
    onBack: () -> Unit,
    onOpenFullModule: () -> Unit,
) {
    val authStore = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(authStore.session) {
        authStore.session?.let { CommunicationRepository(it) }
    }
    // Values keyed on uuid reset when a different mail is shown in the same instance. aiReplyOpen,
    // manualReplyOpen and forwardOpen are remembered without that key, so they keep their value
    // across a uuid change.
    var detail by remember(uuid) { mutableStateOf<MailDetail?>(null) }
    var body by remember(uuid) { mutableStateOf<MailBody?>(null) }
    var loading by remember(uuid) { mutableStateOf(true) }
    var imagesLoading by remember(uuid) { mutableStateOf(false) }
    var error by remember(uuid) { mutableStateOf<String?>(null) }
    var aiReplyOpen by remember { mutableStateOf(false) }
    var aiDraft by remember(uuid) { mutableStateOf<String?>(null) }
    var aiNotice by remember(uuid) { mutableStateOf<String?>(null) }

    // Une réponse proposée par Jules ouvre la feuille de réponse IA.
    MailJulesBridge(uuid) { text ->
        aiDraft = text
        // Setting aiDraft also changes the key around the AI sheet, so a sheet that is already
        // open is recreated with the new draft.
        aiReplyOpen = true
        aiNotice = "Réponse de Jules placée dans « Réponse proposée » — à relire avant l'envoi"
    }

    var manualReplyOpen by remember { mutableStateOf(false) }
    // Forward composer.
    var forwardOpen by remember { mutableStateOf(false) }

    // The body is fetched only after show succeeds. A body failure sets the error but keeps the
    // detail, so the header and actions still render above the banner. loading is cleared after
    // either outcome.
    suspend fun load() {
        if (repo == null) return
        error = null
        try {
            detail = repo.show(uuid)
            // Fetched only after the detail succeeds; a body failure leaves body null and shows
            // the error.
            body = try {
                repo.body(uuid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = authStore.errorText(e)
                null
            }
        } catch (e: Exception) {
            error = authStore.errorText(e)
        }
        loading = false
    }

    // Runs again when the repository or uuid changes. The AI sheet's onSent also calls load to
    // refresh the mail after sending.
    LaunchedEffect(repo, uuid) { load() }

    val message = detail
    // Controls only the Jules card. The Réponse IA button is shown whether or not this is true.
    val aiAvailable = authStore.canUseJules

    Column(modifier = Modifier.fillMaxSize()) {
        // Barre : retour · sujet · transférer · marquer non lu · ouvrir dans
        // le module, sur une seule ligne.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .krmSwipeDownToDismiss(onBack)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Retour",
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(8.dp),
                tint = KrmTheme.Gray.g700,
            )
            // Both a blank or missing subject and the loading state show (sans objet).
            BarTitle(message?.subject?.ifBlank { null } ?: "(sans objet)")
            // Forward and mark-unread need the loaded detail, so they appear only after show
            // succeeds. The open-in-module icon is always present.
            if (message != null) {
                Icon(
                    Icons.AutoMirrored.Filled.Forward,
                    contentDescription = "Transférer",
                    modifier = Modifier
                        .size(20.dp)
                        .clickable { forwardOpen = true },
                    tint = KrmTheme.Gray.g500,
                )
                Spacer(Modifier.width(12.dp))
                Icon(
                    Icons.Filled.MarkEmailUnread,
                    contentDescription = "Marquer non lu et fermer",
                    modifier = Modifier
                        .size(20.dp)
                        .clickable {
                            // With no repository the tap does nothing. Otherwise the unread call
                            // is launched, its errors are ignored, and onBack returns to the list.
                            if (repo != null) {
                                scope.launch {
                                    runCatching { repo.markRead(uuid, read = false) }
                                }
                                onBack()
                            }
                        },
                    tint = KrmTheme.Gray.g500,
                )
                Spacer(Modifier.width(12.dp))
            }
            Icon(
                Icons.Filled.OpenInFull,
                contentDescription = "Ouvrir la Boîte mail",
                modifier = Modifier
                    .size(20.dp)
                    .clickable(onClick = onOpenFullModule),
                tint = KrmTheme.Gray.g500,
            )
        }

        error?.let {
            KrmErrorBanner(
                it,
                modifier = Modifier
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                    .padding(bottom = 8.dp),
            )
        }

        // Without a detail nothing below renders. The spinner shows while loading, and otherwise
        // only the error banner is left. The sheets below also require a detail.
        if (message == null) {
            if (loading) KrmLoading()
            return@Column
        }

        // Expéditeur · date.
        Column(
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
        ) {
            // Joins the name and the bracketed email, dropping a blank name and a null email. Name
            // N with email E gives "N <E>", and a blank name gives "<E>".
            Text(
                listOfNotNull(
                    message.fromName?.takeIf { it.isNotBlank() },
                    message.fromEmail?.let { "<$it>" },
                ).joinToString(" "),
                color = KrmTheme.Gray.g800,
                style = KrmTheme.font(13.5, FontWeight.Medium),
            )
            // A missing date leaves an empty caption line.
            Text(
                message.receivedAt?.let { relativeTime(it) } ?: "",
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
        }

        // Réponse manuelle (ComposeSheet) + réponse IA (Jules, sheet).
        Row(
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KrmSecondaryButton(
                text = "Répondre",
                onClick = { manualReplyOpen = true },
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.Reply,
            )
            KrmSecondaryButton(
                text = "Réponse IA",
                onClick = { aiReplyOpen = true },
                modifier = Modifier.weight(1f),
                icon = Icons.Filled.AutoAwesome,
            )
        }

        // Carte Jules : question posée sur le mail ouvert.
        if (aiAvailable) {
            // The prompt goes to JulesMailBus with a focus built from the detail and the current
            // body, which may still be null if the body failed or has not loaded.
            MailJulesCard(
                false,
                Modifier
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                    .padding(bottom = 8.dp),
                true,
            ) { prompt ->
                JulesMailBus.ask(mailJulesFocus(message, body), prompt)
            }
        }
        // Set only by the Jules bridge and cleared when the AI sheet is dismissed or sent.
        aiNotice?.let {
            // Avis : une réponse de Jules attend d'être relue.
            Text(
                it,
                color = KrmTheme.successText,
                style = KrmTheme.captionFont,
                modifier = Modifier
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                    .padding(bottom = 6.dp),
            )
        }

        // Corps + images à la demande.
        val currentBody = body
        // With no body, the spinner shows while loading. After a body failure nothing is drawn
        // here, and the banner above carries the error.
        if (currentBody == null) {
            if (loading) KrmLoading()
        } else {
            MailBodyNotesAndImagesBar(
                body = currentBody,
                loadingImages = imagesLoading,
                onShowImages = {
                    if (repo != null) {
                        // Refetches the body with images. On failure the current body stays as it
                        // is, and only the loading flag is cleared.
                        scope.launch {
                            imagesLoading = true
                            val loaded = runCatching {
                                repo.body(uuid, images = true)
                            }.getOrNull()
                            if (loaded != null) body = loaded
                            imagesLoading = false
                        }
                    }
                },
            )
            // weight(1f) gives the web view all the height left in the column below the header
            // blocks.
            MailBodyWebView(
                body = currentBody,
                modifier = Modifier.weight(1f),
            )
        }
    }

    // key(aiDraft) discards the sheet's internal state whenever a new draft arrives, so the sheet
    // starts from that draft. Dismissing clears the draft and the notice, and sending also reloads
    // the mail.
    if (aiReplyOpen && message != null) {
        key(aiDraft) {
            MailAiReplySheet(
                uuid = uuid,
                detail = message,
                draft = aiDraft,
                onDismiss = {
                    aiReplyOpen = false
                    aiDraft = null
                    aiNotice = null
                },
                onSent = {
                    aiReplyOpen = false
                    aiDraft = null
                    aiNotice = null
                    scope.launch { load() }
                },
            )
        }
    }
    // Replies to the sender, with an empty address when fromEmail is null. The subject comes from
    // replySubject, and replyToUuid links the reply to this mail.
    if (manualReplyOpen && message != null) {
        MailComposeSheet(
            toEmail = message.fromEmail.orEmpty(),
            toName = message.fromName,
            subject = replySubject(message.subject),
            replyToUuid = uuid,
            customerUuid = message.customer?.uuid,
            onDismiss = { manualReplyOpen = false },
            onSent = { manualReplyOpen = false },
        )
    }
    // Opens a forward with no recipient. Blank body text is passed as null to forwardBody, and the
    // detail is passed for its attachments.
    if (forwardOpen && message != null) {
        MailComposeSheet(
            subject = forwardSubject(message.subject),
            forwardedBody = forwardBody(message, body?.text?.ifBlank { null }),
            forwardedAttachmentDetail = message,
            onDismiss = { forwardOpen = false },
            onSent = { forwardOpen = false },
        )
    }
}
