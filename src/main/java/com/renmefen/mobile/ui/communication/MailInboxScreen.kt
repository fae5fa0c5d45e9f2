/*
 * Shows the mailbox screen and holds all of its state in remembered MutableState values. The
 * helpers below read and write those same values rather than returning results. Folders load once
 * per repository. The mail list reloads whenever the folder, unread, query or list-control filters
 * change. Bulk actions and account sync run in the screen's coroutine scope, then reload the
 * folders before page 1 of the mail. The remaining composables draw one mail row and the small
 * icons and labels of the toolbar and menu.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Boîte mail : dossiers, non lus, recherche, pages, sélection multiple, relève et rédaction. */
@Composable
fun MailInboxScreen(nav: NavController) {
    val store = LocalAuthStore.current
    // Without a session the screen draws nothing and starts no loading.
    val session = store.session ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the session, so a new session builds a new repository, and both LaunchedEffects
    // below restart because they are keyed on it.
    val repository = remember(session) { CommunicationRepository(session) }
    val primary = krmPrimary
    val controls = rememberListControls(emptyArray())
    // Holds the uuids of the checked rows; the rows read it for highlighting, and bulk sends it as
    // the set of targets.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val syncing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val folders = remember { mutableStateOf<MailFolders?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<MailItem>>(emptyList()) }
    // Starts true so the first frame shows the loading state before the mail effect has run.
    val loading = remember { mutableStateOf(true) }
    // Null means no folder filter; in that case each row also shows the mail's own folder name.
    val folder = remember { mutableStateOf<String?>(null) }
    val unreadOnly = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    val lastPage = remember { mutableStateOf(1) }
    val composing = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val bulkFolderPicker = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }

    // Runs alongside the mail effect, and the mail effect is not keyed on the folders, so it does
    // not rerun when they arrive.
    LaunchedEffect(repository) { loadFolders(repository, folders) }
    // Any change to a key cancels the running load and starts again; with a non-empty query the
    // restart first waits out the debounce, so only a pause in typing reaches the server.
    LaunchedEffect(repository, folder.value, unreadOnly.value, query.value, controls.query) {
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        // Uses the default arguments, so this always fetches page 1 and replaces the list.
        loadMail(repository, controls, store, loadingMore, items, loading, error, folder, folders, unreadOnly, query, page, lastPage)
    }

    KrmScaffold(snackbarHostState = snackbar) { padding ->
        MailInboxScreenContent(
            padding, folders.value, primary, controls, scope, repository, store, selected, syncing, error, snackbar,
            folders, loadingMore, items, loading, folder, unreadOnly, query, page, lastPage, composing, menu, nav,
            bulkFolderPicker, refreshing,
        )
    }

    if (composing.value) {
        // Dismissing and sending both just close the sheet; the inbox is not reloaded here.
        MailComposeSheet(onDismiss = { composing.value = false }, onSent = { composing.value = false })
    }
    if (bulkFolderPicker.value) {
        AlertDialog(
            onDismissRequest = { bulkFolderPicker.value = false },
            title = { Text("Déplacer vers…") },
            text = {
                Column {
                    // With no folders loaded the dialog lists nothing to pick.
                    folders.value?.folders.orEmpty().forEach { f ->
                        Text(f.name, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Closes the picker first, then moves the whole selection with the
                                // action "folder" and the tapped folder's name as target.
                                bulkFolderPicker.value = false
                                bulk(repository, scope, selected, store, snackbar, folders, controls, loadingMore, items, loading,
                                    error, folder, unreadOnly, query, page, lastPage, "folder", f.name)
                            }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { bulkFolderPicker.value = false }) { Text("Annuler") } },
        )
    }
}

/** Charge les dossiers (compteurs) ; un échec laisse les précédents. */
internal suspend fun loadFolders(repo: CommunicationRepository, folders: MutableState<MailFolders?>) {
    // Any failure yields null, so the earlier folders and counters stay and no error is shown.
    runCatching { repo.folders() }.getOrNull()?.let { folders.value = it }
}

/**
 * Charge une page de la boîte : dossier, non lus, recherche et facettes serveur. [append] ajoute la
 * page à la liste affichée (« Charger plus »).
 */
internal suspend fun loadMail(
    repo: CommunicationRepository, controls: ListControls, store: AuthStore,
    loadingMoreState: MutableState<Boolean>, itemsState: MutableState<List<MailItem>>, loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>, folderState: MutableState<String?>, foldersState: MutableState<MailFolders?>,
    unreadOnlyState: MutableState<Boolean>, queryState: MutableState<String>, pageState: MutableState<Int>,
    lastPageState: MutableState<Int>, page: Int = 1, append: Boolean = false,
) {
    // Only one flag is raised, according to the mode, but both are cleared at the end, whichever
    // mode ran.
    if (append) loadingMoreState.value = true else loadingState.value = true
    errorState.value = null
    try {
        // The current folder is passed as a list of zero or one name, together with the known
        // folders and two capability flags that mailFolderParams uses to build the folder
        // parameters; the list-control parameters are then added.
        val extra = mailFolderParams(listOfNotNull(folderState.value), foldersState.value?.folders,
            store.hasCapability(CAP_MAIL_FOLDER_ID), store.hasCapability("lists.facets.array")) + controls.params()
        // A blank query such as "  " becomes null, so no search term is sent.
        val r = repo.inbox(null, unreadOnlyState.value, queryState.value.takeIf { it.isNotBlank() }, page, extra)
        // Hands the facets, sort options, paging meta and summary back to the list controls for
        // their own display.
        controls.absorb(r.facets, r.sortOptions, r.meta, r.summary)
        // With append, 20 shown items plus a page of 20 gives 40; otherwise the new page replaces
        // the list.
        itemsState.value = if (append) itemsState.value + r.items.orEmpty() else r.items.orEmpty()
        pageState.value = r.meta?.currentPage ?: page
        // When the server sends no meta, both values fall back to the requested page, so lastPage
        // equals page and no further page is offered.
        lastPageState.value = r.meta?.lastPage ?: page
    } catch (e: CancellationException) {
        // Rethrown so that a load cancelled by a key change is not shown as an error; the load
        // that replaces it raises its loading flag again.
        throw e
    } catch (e: Exception) { errorState.value = store.errorText(e) }
    loadingState.value = false; loadingMoreState.value = false
}

/** Action groupée sur la sélection (lu, non lu, classement), puis rechargement. */
internal fun bulk(
    repo: CommunicationRepository, scope: CoroutineScope, selected: MutableState<Set<String>>, store: AuthStore,
    snackbar: SnackbarHostState, folders: MutableState<MailFolders?>, controls: ListControls,
    loadingMore: MutableState<Boolean>, items: MutableState<List<MailItem>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, folder: MutableState<String?>, unreadOnly: MutableState<Boolean>,
    query: MutableState<String>, page: MutableState<Int>, lastPage: MutableState<Int>, action: String, target: String? = null,
) {
    scope.launch {
        try {
            // Sends a copy of the selection as it was when the action started.
            val r = repo.bulk(selected.value.toList(), action, target)
            // The selection is cleared only after the server call succeeds; if it fails, the rows
            // stay checked.
            selected.value = emptySet()
            // Runs in its own coroutine so the reloads below do not wait for the snackbar; a null
            // count is announced as 0.
            scope.launch { showBulkSnackbar(snackbar, action, r.count ?: 0) }
            // Folders are reloaded before the mail so the counters and the folder parameters are
            // current; loadMail reports its own errors through the error state.
            loadFolders(repo, folders)
            loadMail(repo, controls, store, loadingMore, items, loading, error, folder, folders, unreadOnly, query, page, lastPage)
        } catch (e: Exception) { error.value = store.errorText(e) }
    }
}

/** Relève les comptes e-mail, annonce le nombre importé, puis recharge la boîte. */
internal fun mailInboxScreenSync(
    repo: CommunicationRepository, scope: CoroutineScope, syncing: MutableState<Boolean>, store: AuthStore,
    error: MutableState<String?>, snackbar: SnackbarHostState, folders: MutableState<MailFolders?>, controls: ListControls,
    loadingMore: MutableState<Boolean>, items: MutableState<List<MailItem>>, loading: MutableState<Boolean>,
    folder: MutableState<String?>, unreadOnly: MutableState<Boolean>, query: MutableState<String>,
    page: MutableState<Int>, lastPage: MutableState<Int>,
) {
    scope.launch {
        // Raising syncing swaps the sync icon for a progress indicator.
        syncing.value = true; error.value = null
        try {
            val r = repo.sync()
            // For example, imported 12 with a list of 2 errors gives "12 e-mail(s) importé(s) · 2
            // erreur(s)"; a null imported count reads as 0, and a null or empty errors list adds
            // no suffix.
            val msg = "${r.imported ?: 0} e-mail(s) importé(s)" +
                (r.errors?.takeIf { it.isNotEmpty() }?.let { " · ${it.size} erreur(s)" } ?: "")
            scope.launch { showSyncSnackbar(snackbar, msg) }
            loadFolders(repo, folders)
            loadMail(repo, controls, store, loadingMore, items, loading, error, folder, folders, unreadOnly, query, page, lastPage)
        } catch (e: Exception) { error.value = store.errorText(e) }
        // Reset after the reloads or the failure, so the indicator stays visible through the whole
        // sync and refresh.
        syncing.value = false
    }
}

/** Ligne de mail : appui ouvre (ou coche en mode sélection), appui long coche. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.MailInboxItemRow(
    items: List<MailItem>, primary: Color, nav: NavController, selected: MutableState<Set<String>>,
    lc: ListControls, folder: MutableState<String?>, it: MailItem,
) {
    val sel = it.uuid in selected.value
    // Only an explicit false counts as unread; a null isRead is drawn as read.
    val unread = it.isRead == false
    Row(
        Modifier.fillMaxWidth().background(if (sel) primary.copy(alpha = 0.08f) else Color.Transparent)
            .combinedClickable(onClick = MailItemClick(sel, it, selected, nav), onLongClick = ToggleMailSelection(sel, it, selected))
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The dot stays in the layout when it is transparent, so read and unread rows line up.
        Box(Modifier.padding(top = 6.dp).size(8.dp).background(if (unread) primary else Color.Transparent, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sender falls back from the name to the e-mail address to a dash.
                Text(it.fromName ?: it.fromEmail ?: "—", color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.font(14, if (unread) FontWeight.Bold else FontWeight.Medium), modifier = Modifier.weight(1f))
                Text(relativeTime(it.receivedAt), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // A null subject is shown as "(sans objet)".
            Text(it.subject ?: "(sans objet)", color = KrmTheme.Gray.g800, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = KrmTheme.font(13.5, if (unread) FontWeight.SemiBold else FontWeight.Normal))
            // A blank excerpt is skipped entirely rather than drawn as an empty line.
            it.excerpt?.takeIf { e -> e.isNotBlank() }?.let { e ->
                Text(e, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Le dossier n'est rappelé que hors filtre de dossier.
                if (folder.value == null) it.folder?.let { f -> Text(f, color = primary, style = KrmTheme.font(11, FontWeight.SemiBold)) }
                it.customerName?.let { c -> Text(c, color = KrmTheme.Gray.g600, style = KrmTheme.font(11, FontWeight.Normal), maxLines = 1) }
                // A null attachment count is treated as 0, so no icon is shown.
                if ((it.attachmentsCount ?: 0) > 0) Icon(Icons.Filled.AttachFile, "Pièces jointes", Modifier.size(14.dp), tint = KrmTheme.Gray.g500)
                it.julesStatusLabel?.let { j -> Text(j, color = KrmTheme.Gray.g500, style = KrmTheme.font(11, FontWeight.Normal)) }
            }
        }
        if (sel) Icon(Icons.Filled.CheckCircle, "Sélectionné", Modifier.size(20.dp), tint = primary)
    }
    // Drawn after the Row, so it sits under every item, whether selected or not.
    KrmDivider()
}

/** Chargement initial de la liste. */
@Composable
internal fun MailInboxLoadingItem() = KrmLoading()

/** Icône de relève : indicateur pendant la synchronisation. */
@Composable
internal fun syncIcon(primary: Color, syncing: MutableState<Boolean>) {
    // Sized at 20 dp, so the toolbar icon keeps its footprint while the sync runs.
    if (syncing.value) CircularProgressIndicator(color = primary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
    else Icon(Icons.Filled.Sync, "Relever les comptes", tint = primary)
}

@Composable
internal fun composeIcon(primary: Color) = Icon(Icons.Filled.Edit, "Nouveau message", tint = primary)

@Composable
internal fun menuIcon() = Icon(Icons.Filled.MoreVert, "Plus d'actions", tint = KrmTheme.Gray.g700)

@Composable
internal fun draftsLabel() = Text("Brouillons à valider")

@Composable
internal fun accountsLabel() = Text("Comptes e-mail")

@Composable
internal fun campaignsLabel() = Text("Campagnes")
