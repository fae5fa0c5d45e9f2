/*
 * Lists mail drafts for a status filter and opens a bottom sheet to review one draft and send or
 * reject it. MailDraftsScreen keeps the list state, reloads it whenever the repository or filter
 * changes, and offers a manual refresh that runs as a cancellable job. Picking an item sets
 * `open`, which shows DraftSheet. DraftSheet fetches the draft by id, lets a pending draft be
 * edited, and passes send and reject to draftSheetRun together with its busy and error state
 * holders and a result text. That text reaches the screen through onDone, which closes the sheet
 * and reloads the list only for the sent or rejected messages.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun MailDraftsScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session object changes. With no session it is null, so load() just
    // clears the spinner and onRefresh fetches nothing.
    val repo = remember(auth.session) { auth.session?.let(::CommunicationRepository) }
    val snackbar = remember { SnackbarHostState() }
    // Starts on "pending". Because it is a key of the LaunchedEffect below, each change made
    // through onStatus triggers a fresh load.
    var statusFilter by remember { mutableStateOf("pending") }
    var items by remember { mutableStateOf<List<MailDraftItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Kept so that a new refresh or a filter change can cancel a refresh that is still running
    // before it overwrites items.
    var refreshJob by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<MailDraftItem?>(null) }

    // Fetches the drafts for the current status filter into the screen state.
    suspend fun load() {
        // With no repository there is nothing to fetch. Loading is cleared here so the spinner
        // does not stay on.
        val r = repo ?: run {
            loading = false
            return
        }
        loading = true
        error = null
        try {
            // Only page 1 is requested, and a null item list becomes an empty one.
            items = r.drafts(statusFilter, 1).items.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val m = auth.errorText(e)
            error = m
            // The logout depends on the exact text errorText returns. Any other message only stays
            // in the banner.
            if (m == "Session expirée") auth.logout()
        }
        // Reached after both success and failure, but not after cancellation, because the rethrow
        // skips it.
        loading = false
    }

    // Compose cancels the previous run when repo or statusFilter changes. This block also cancels
    // any pending refresh, resets its flag, and empties the list so the old filter's drafts are
    // not shown while the new ones load.
    LaunchedEffect(repo, statusFilter) {
        refreshJob?.cancel()
        refreshing = false
        items = emptyList()
        load()
    }

    KrmScaffold(
        title = "Brouillons d'e-mail",
        onBack = { nav.popBackStack() },
        snackbarHostState = snackbar,
    ) { pad ->
        MailDraftsList(pad, statusFilter, items, loading, refreshing, error,
            onStatus = { statusFilter = it },
            onRefresh = {
                refreshJob?.cancel()
                refreshJob = scope.launch {
                    // Uses refreshing rather than loading. If repo is null, nothing is fetched and
                    // the flag simply drops back to false.
                    refreshing = true
                    error = null
                    try {
                        repo?.let { items = it.drafts(statusFilter, 1).items.orEmpty() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        val m = auth.errorText(e)
                        error = m
                        if (m == "Session expirée") auth.logout()
                    }
                    // Skipped when the job is cancelled. The LaunchedEffect resets the flag in
                    // that case, and a new refresh sets it again.
                    refreshing = false
                }
            },
            onReview = { open = it })
    }

    // The sheet exists only while a draft is selected. Dismissing it sets open to null, which
    // removes it.
    open?.let { draft ->
        DraftSheet(
            id = draft.id,
            onDismiss = { open = null },
            onDone = { message ->
                val closesSheet = message.startsWith("Brouillon envoyé") || message.startsWith("Brouillon refusé")
                scope.launch { snackbar.showSnackbar(message) }
                if (closesSheet) {
                    // Only an approval or a rejection closes the sheet and reloads the list. Other
                    // results only show a snackbar.
                    open = null
                    // Reloads through load(), so the main loading state is shown rather than the
                    // refresh state.
                    scope.launch { load() }
                }
            },
        )
    }
}

/** Détail d'un brouillon : aperçu, édition (pending), envoyer / refuser. */
@Composable
internal fun DraftSheet(
    id: Long,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = store.session
    // Rebuilt only when the session changes. Null when logged out, in which case no detail is ever
    // loaded.
    val repo = remember(session) { session?.let { CommunicationRepository(it) } }

    // Null until the detail arrives. It is set back to null after a successful send, which shows
    // the loader again unless an error is set.
    var d by remember { mutableStateOf<MailDraftDetail?>(null) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var confirmSend by remember { mutableStateOf(false) }
    var rejecting by remember { mutableStateOf(false) }

    // Keyed on id, so opening the sheet for another draft fetches again.
    LaunchedEffect(id) {
        try {
            val loaded = repo?.draft(id)
            if (loaded != null) {
                // Subject and body are seeded from the detail, with null becoming "". After that,
                // edits live only in this local state until approve sends them.
                d = loaded; subject = loaded.subject ?: ""; body = loaded.bodyText ?: ""
            }
        } catch (e: Exception) { error = store.errorText(e) }
    }

    val cur = d
    // True only for the exact status "pending". A missing detail counts as not pending, so no edit
    // fields or buttons appear.
    val pending = cur?.status == "pending"
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // Height is capped at 680 dp and the content scrolls. imePadding keeps the fields above
        // the keyboard.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Brouillon d'e-mail", color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
            error?.let { KrmErrorBanner(it) }
            if (cur == null) {
                // The loader is hidden once an error exists, so a failed fetch shows only the
                // banner.
                if (error == null) KrmLoading()
            } else {
                KrmCard(padding = 12.dp) {
                    DraftSheetDetailsContent(cur)
                }
                if (pending) {
                    KrmTextField("Objet", subject, { subject = it })
                    KrmTextField("Message", body, { body = it }, singleLine = false, minLines = 8)
                } else {
                    Text(cur.subject ?: "(sans objet)", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
                    KrmCard(padding = 12.dp) { DraftSheetBodyContent(cur) }
                }
                // Shown only when there is at least one attachment. Unnamed files are listed as
                // "fichier".
                cur.attachments?.takeIf { it.isNotEmpty() }?.let {
                    Text("Pièces jointes : ${it.joinToString(", ") { a -> a.name ?: "fichier" }}", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
                }
                if (pending) {
                    // Sending needs a non-blank subject and body, and the button only opens the
                    // confirmation dialog below.
                    KrmPrimaryButton(if (busy) "Envoi…" else "Envoyer maintenant", icon = Icons.Filled.Send, loading = busy,
                        enabled = subject.isNotBlank() && body.isNotBlank()) { confirmSend = true }
                    KrmSecondaryButton("Refuser", accent = KrmTheme.danger, enabled = !busy) { rejecting = true }
                }
            }
        }
    }

    if (confirmSend) {
        // Confirming approves with the edited subject and body and null as the last argument, then
        // clears d. "Brouillon envoyé" matches the prefix the screen checks before closing the
        // sheet and reloading.
        AlertDialog(
            onDismissRequest = { confirmSend = false },
            title = { Text("Envoyer le brouillon ?") },
            text = { Text("Destinataire : ${cur?.toAddress ?: ""}. L'envoi est immédiat et ne peut pas être annulé.", style = KrmTheme.bodyFont) },
            confirmButton = {
                TextButton(onClick = {
                    confirmSend = false
                    draftSheetRun(repo, scope, onDone, store, busyState, errorState, { it.approve(id, subject, body, null); d = null }, "Brouillon envoyé")
                }) { Text("Envoyer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmSend = false }) { Text("Annuler") } },
        )
    }

    // Rejecting passes the optional note, which may be empty. "Brouillon refusé" is the other
    // result text that closes the sheet.
    if (rejecting) {
        AlertDialog(
            onDismissRequest = { rejecting = false },
            title = { Text("Refuser le brouillon ?") },
            text = { KrmTextField("Motif (facultatif)", note, { note = it }, singleLine = false, minLines = 2) },
            confirmButton = {
                TextButton(onClick = {
                    rejecting = false
                    draftSheetRun(repo, scope, onDone, store, busyState, errorState, { it.reject(id, note) }, "Brouillon refusé")
                }) { Text("Refuser") }
            },
            dismissButton = { TextButton(onClick = { rejecting = false }) { Text("Annuler") } },
        )
    }
}
