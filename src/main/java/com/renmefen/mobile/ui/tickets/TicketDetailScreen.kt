/*
 * Builds the ticket detail screen and creates every state holder that the tickets helpers share.
 * It wires the camera, photo and document pickers into the pending attachments. It loads the
 * ticket once per id and keeps polling it while the screen is resumed. It then hands all state to
 * TicketDetailScreenBody inside the scaffold. The helpers write these holders directly, so their
 * lifetime is tied to this composable.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.shell.popBack
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.PollAdaptiveWhileResumed
import com.renmefen.mobile.ui.components.rememberAdaptiveCadence
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import java.io.File

/** Fil d'un ticket : conversation, actions et zone de réponse (publique ou note interne). */
@Composable
fun TicketDetailScreen(nav: NavController, id: String) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a session, the screen returns before creating any state and draws nothing.
    val session = store.session ?: return
    // Both repositories are rebuilt only when the session object changes.
    val repo = remember(session) { TicketRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val listState = rememberLazyListState()
    val detail = remember { mutableStateOf<TicketDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val canReply = remember { mutableStateOf(false) }
    val canUpdate = remember { mutableStateOf(false) }
    val canStatus = remember { mutableStateOf(false) }
    val canAssign = remember { mutableStateOf(false) }
    val canDelete = remember { mutableStateOf(false) }
    val actionBusy = remember { mutableStateOf(false) }
    val statusMenu = remember { mutableStateOf(false) }
    val priorityMenu = remember { mutableStateOf(false) }
    val showAssign = remember { mutableStateOf(false) }
    val agents = remember { mutableStateOf<List<TicketAgent>>(emptyList()) }
    val agentsLoading = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    val deletingMsg = remember { mutableStateOf<TicketMessage?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val pending = remember { mutableStateListOf<TicketPendingFile>() }
    val julesReplyBanner = remember { mutableStateOf<String?>(null) }
    val preparing = remember { mutableStateOf(false) }
    val isPrivate = remember { mutableStateOf(false) }
    val sendEmail = remember { mutableStateOf(false) }
    val attachMenu = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // cameraFile is saveable, so the capture's target file is still known when the result arrives
    // after the activity was recreated.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val text = remember { mutableStateOf("") }
    // The polling intervals come from the runtime configuration: one value for an active
    // conversation and one for an idle one.
    val cadence = rememberAdaptiveCadence(store.runtime.pollingConversationMs, store.runtime.pollingConversationIdleMs)
    // canSend is recomputed on every recomposition. It is false while sending; otherwise it needs
    // non-blank text or at least one attachment. Text made only of spaces with no files gives
    // false.
    val canSend = !sending.value && (text.value.isNotBlank() || pending.isNotEmpty())

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        // A capture is processed only when the camera reports success and a target file was set;
        // otherwise the result is dropped.
        if (ok && f != null) scope.launch { cameraCapture(f, scope, pending, preparing, error) }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch { pickPhoto(context, uri, scope, pending, preparing, error) }
    }
    val docPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The document picker passes the runtime upload size limit to pickDocument, together
            // with the pending list.
            pickDocument(context, uri, store.runtime.uploadMaxBytes, pending, preparing, error, scope)
        }
    }

    // The initial load is keyed on id, so showing another ticket in this screen runs it again.
    LaunchedEffect(id) {
        loadTicketDetail(repo, id, store, detail, loading, error, canReply, canUpdate, canStatus, canAssign, canDelete)
    }
    // Le fil se relit tant que l'écran est affiché ; la saisie accélère la cadence.
    PollAdaptiveWhileResumed(cadence, id) {
        loadTicketDetail(repo, id, store, detail, loading, error, canReply, canUpdate, canStatus, canAssign, canDelete)
        false
    }

    val d = detail.value
    // The title shows the subject once the ticket has loaded, and "Ticket" until then or when
    // loading failed.
    KrmScaffold(title = d?.subject ?: "Ticket", onBack = { nav.popBack() }) { padding ->
        TicketDetailScreenBody(
            scope, repo, id, listState, store, d, error, refreshing, detail, loading, canReply, canUpdate, canStatus,
            canAssign, canDelete, krmPrimary, nav, gedRepo, actionBusy, statusMenu, priorityMenu, showAssign, agents,
            agentsLoading, showHistory, deletingMsg, viewing, pending, julesReplyBanner, preparing, isPrivate, sendEmail,
            cadence, canSend, attachMenu, sending, context, cameraLauncher, photoPicker, docPicker, cameraFile, text,
        )(padding)
    }
}
