/*
 * Shows one conversation thread and lets the user send text with attachments stored in GED.
 * ConversationScreen keeps all screen state in remembered values and hands them to
 * ConversationScreenBody, OlderMessagesLoader, MessageRow and sendMessage, which read and change
 * the same objects. The first load sets initialLoaded, and the poller waits for that flag before
 * fetching messages newer than the last id. Older pages are added at the front. Every path that
 * adds messages drops ids already in the list. Attachments are uploaded to GED as soon as they are
 * picked, kept in pendingFiles, and only sent by id with the next message.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AdaptiveCadence
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.PickedFilesField
import com.renmefen.mobile.ui.components.PollAdaptiveWhileResumed
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.ged.PendingUpload
import com.renmefen.mobile.ui.shell.popBack
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fil d'une conversation : historique paginé vers le passé, nouveaux messages relevés tant que
 * l'écran est affiché, pièces jointes déposées en GED (dossier au choix sur une conversation liée).
 */
@Composable
fun ConversationScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session the screen returns before any state is remembered, so nothing is drawn.
    val session = store.session ?: return
    val scope = rememberCoroutineScope()
    // The repositories are keyed on session, so they are rebuilt only when the session object
    // changes.
    val repo = remember(session) { MessagingRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val primary = krmPrimary
    // The title and the linked action can show the cached conversation before the network answers,
    // and the first load then replaces it.
    val conversation = remember(uuid) { mutableStateOf(ConversationCache.get(uuid)) }
    // The message list is keyed on uuid, so opening another conversation starts empty. The plain
    // remember values below keep their content across a uuid change.
    val messages = remember(uuid) { mutableStateListOf<MsgMessage>() }
    val error = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val initialLoaded = remember(uuid) { mutableStateOf(false) }
    val pendingFiles = remember { mutableStateListOf<GedFile>() }
    val folders = remember { mutableStateOf<MsgFolders?>(null) }
    val selectedFolder = remember { mutableStateOf<MsgFolder?>(null) }
    val foldersLoading = remember { mutableStateOf(false) }
    val showFolderPicker = remember { mutableStateOf(false) }
    val showUpload = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val cadence = remember { AdaptiveCadence(3_000, 30_000) }
    val listState = rememberLazyListState()
    val linked = conversation.value?.linked
    // Either trimmed text or at least one pending file allows sending; for example, "  " with no
    // files gives false.
    val canSend = text.value.isNotBlank() || pendingFiles.isNotEmpty()

    // If any step throws, the later steps are skipped and the error is shown. initialLoaded is set
    // after the catch, so polling starts even when the first load failed.
    LaunchedEffect(uuid) {
        try {
            conversation.value = repo.show(uuid).also { ConversationCache.put(it) }
            val page = repo.messages(uuid)
            messages.clear(); messages.addAll(page)
            // Any non-empty first page counts as having more history, so older pages stay on offer
            // until a fetch returns nothing new.
            hasMore.value = page.isNotEmpty()
            repo.markRead(uuid)
            // The target index equals the message count; with 20 messages it scrolls to index 20.
            if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
        } catch (e: Exception) { error.value = store.errorText(e) }
        initialLoaded.value = true
    }
    // Nouveaux messages après le dernier affiché ; un arrivage remet la cadence au plus court.
    PollAdaptiveWhileResumed(cadence, uuid) {
        // Until the first load has finished, each poll does nothing and reports no arrival.
        if (!initialLoaded.value) return@PollAdaptiveWhileResumed false
        // With an empty list afterId is null. The filter removes ids already present, such as a
        // message that sendMessage has just appended.
        val fresh = repo.messages(uuid, afterId = messages.lastOrNull()?.id)
            .filter { m -> messages.none { it.id == m.id } }
        messages.addAll(fresh)
        if (fresh.isNotEmpty()) listState.animateScrollToItem(messages.size)
        // This boolean tells the cadence whether anything arrived on this round.
        fresh.isNotEmpty()
    }

    // Picked files are uploaded to GED right away, and the returned GedFiles wait in pendingFiles
    // until the next send.
    val picker = rememberFilePicker(multiple = true, maxKb = null, tokens = null, photoPrefix = "photo",
        onError = { error.value = it }) { picked ->
        showUpload.value = false
        scope.launch {
            uploading.value = true
            try {
                // The folder is the selected one, then the Messagerie folder, then null when
                // folders have not been loaded.
                pendingFiles.addAll(gedRepo.upload(picked.map { PendingUpload(it.name, it.bytes, it.mime) },
                    selectedFolder.value?.id ?: folders.value?.messagerieFolder?.id))
            } catch (e: Exception) { error.value = store.errorText(e) }
            // This reset runs after the catch, so a failed upload also clears the "Envoi en GED…"
            // hint.
            uploading.value = false
        }
    }

    // ConversationScreenBody returns a function, and that function is then called with the
    // scaffold padding.
    KrmScaffold(
        title = conversation.value?.let { conversationTitle(it) } ?: "Conversation",
        onBack = { nav.popBack() },
        actions = {
            linked?.route?.let { route ->
                IconButton(onClick = { nav.navigate(route) }) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, "Ouvrir ${linked.typeLabel}", tint = primary)
                }
            }
        },
    ) { padding ->
        ConversationScreenBody(
            linked, listState, primary, scope, repo, uuid, store, nav, store.userId, conversation, gedRepo, error,
            messages, hasMore, loadingOlder, viewing, initialLoaded, pendingFiles, folders, selectedFolder,
            foldersLoading, showFolderPicker, cadence, canSend, showUpload, text, sending,
        )(padding)
    }

    // The sheet passes an empty file list and a no-op remove, so picked files are listed only in
    // pendingFiles, not here.
    if (showUpload.value) {
        KrmModalBottomSheet(onDismissRequest = { showUpload.value = false }, containerColor = KrmTheme.cardBackground) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(KrmTheme.spacing)) {
                PickedFilesField("Joindre des fichiers", emptyList(), picker, onRemove = {},
                    hint = if (uploading.value) "Envoi en GED…" else null)
            }
        }
    }
    // If folders are still null, setting showFolderPicker draws nothing.
    if (showFolderPicker.value) {
        // onReload swallows failures through runCatching and keeps the previous folders.
        folders.value?.let { f ->
            LinkedFolderPickerSheet(f, selectedFolder.value?.id,
                onDismiss = { showFolderPicker.value = false },
                onPick = { selectedFolder.value = it },
                onReload = { runCatching { repo.folders(uuid) }.getOrNull()?.also { folders.value = it } })
        }
    }
    // The viewer receives the attachments of all loaded messages, not only the tapped file.
    viewing.value?.let { f ->
        GedViewerDialog(f, onDismiss = { viewing.value = null },
            files = messages.flatMap { m -> m.attachments.orEmpty().map { it.asGedFile } })
    }
}

/** Bouton « Messages précédents » : charge la page antérieure au plus ancien message affiché. */
@Composable
internal fun OlderMessagesLoader(
    primary: Color, scope: CoroutineScope, repo: MessagingRepository, uuid: String, store: AuthStore,
    loadingOlder: MutableState<Boolean>, messages: SnapshotStateList<MsgMessage>,
    hasMore: MutableState<Boolean>, error: MutableState<String?>,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // While a page loads, the spinner replaces the button, so a second tap cannot start a
        // parallel fetch.
        if (loadingOlder.value) CircularProgressIndicator(color = primary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        else TextButton(onClick = {
            scope.launch {
                loadingOlder.value = true
                try {
                    // The request uses the oldest shown id as beforeId. The result is deduplicated
                    // and inserted at index 0 in the order the repository returns it.
                    val older = repo.messages(uuid, beforeId = messages.firstOrNull()?.id, read = false)
                        .filter { m -> messages.none { it.id == m.id } }
                    messages.addAll(0, older)
                    // A page whose items are all duplicates also sets hasMore to false.
                    hasMore.value = older.isNotEmpty()
                } catch (e: Exception) { error.value = store.errorText(e) }
                loadingOlder.value = false
            }
        }) { Text("Messages précédents", color = primary) }
    }
}

/** Une entrée du fil : séparateur centré, ou bulle (à droite pour mes messages) avec ses pièces jointes. */
@Composable
internal fun MessageRow(
    msg: MsgMessage, nav: NavController, myId: Long?, gedRepo: GedRepository,
    currentConversation: MutableState<MsgConversation?>, viewing: MutableState<GedFile?>,
) {
    // A separator shows its label, else its content, else an empty string, and returns before any
    // sender, bubble or time is drawn.
    if (msg.isSeparator) {
        Text(msg.label ?: msg.content.orEmpty(), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        return
    }
    // A null myId makes every message count as someone else's, so all bubbles sit on the left.
    val mine = myId != null && msg.sender?.id == myId
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // Le nom de l'expéditeur ne s'affiche que dans les groupes et les conversations liées.
        if (!mine && currentConversation.value?.type != "direct") {
            // While the conversation is not loaded its type is null, so the sender name is shown
            // then as well.
            Text(msg.sender?.name.orEmpty(), color = KrmTheme.Gray.g600, style = KrmTheme.font(12, FontWeight.SemiBold),
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
        }
        Column(
            Modifier.widthIn(max = 300.dp).background(if (mine) krmPrimary else KrmTheme.cardBackground, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Blank content is skipped, so a message with only files shows just its attachment
            // rows.
            msg.content?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = if (mine) Color.White else KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            }
            // Tapping an attachment sets viewing, which opens GedViewerDialog in
            // ConversationScreen.
            msg.attachments.orEmpty().forEach { a ->
                Row(Modifier.clickable { viewing.value = a.asGedFile }, verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(16.dp),
                        tint = if (mine) Color.White else krmPrimary)
                    Text(a.name ?: "Fichier", color = if (mine) Color.White else KrmTheme.Gray.g800, style = KrmTheme.captionFont, maxLines = 1)
                }
            }
        }
        Text(relativeTime(msg.createdAt), color = KrmTheme.Gray.g400, style = KrmTheme.font(11, FontWeight.Normal),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp))
    }
}

/** Texte tant que le premier chargement n'est pas arrivé. */
@Composable
internal fun NoMessagesPlaceholder() {
    Text("Chargement des messages…", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont,
        modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

/** Icône du bouton « Joindre ». */
@Composable
internal fun UploadIcon(primary: Color) = Icon(Icons.Filled.AttachFile, "Joindre un fichier", tint = primary)

/** Habillage du champ de saisie : indication tant qu'il est vide. */
@Composable
internal fun MessageFieldDecoration(text: String, innerTextField: @Composable () -> Unit) {
    Box {
        // The hint is drawn first, so innerTextField draws on top of it. The hint disappears as
        // soon as one character is typed.
        if (text.isEmpty()) Text("Votre message…", color = KrmTheme.Gray.g400, style = KrmTheme.bodyFont)
        innerTextField()
    }
}

/**
 * Envoie le texte et les fichiers en attente ; sur une conversation liée, les fichiers vont dans le
 * dossier choisi (Messagerie par défaut). Le champ et les fichiers ne sont vidés qu'après succès.
 */
internal fun sendMessage(
    repo: MessagingRepository, uuid: String, canSend: Boolean, scope: CoroutineScope, sending: MutableState<Boolean>,
    pendingFiles: SnapshotStateList<GedFile>, linked: MsgLinked?, folders: MutableState<MsgFolders?>,
    selectedFolder: MutableState<MsgFolder?>, cadence: AdaptiveCadence, messages: SnapshotStateList<MsgMessage>,
    text: MutableState<String>, error: MutableState<String?>, store: AuthStore, listState: LazyListState,
) {
    // Returns when there is nothing to send or a send is already running, so a double tap cannot
    // post twice.
    if (!canSend || sending.value) return
    scope.launch {
        sending.value = true; error.value = null
        try {
            // Only linked conversations send a folder. For example, a linked conversation with no
            // folder chosen and folders not loaded sends null.
            val folderId = if (linked != null) selectedFolder.value?.id ?: folders.value?.messagerieFolder?.id else null
            // The text is trimmed, so "  bonjour " is sent as "bonjour". Files are sent by their
            // GED ids.
            val sent = repo.send(uuid, text.value.trim(), pendingFiles.map { it.id }, folderId)
            // The poller may already have added the sent message, so it is appended only if its id
            // is absent.
            if (messages.none { it.id == sent.id }) messages.add(sent)
            // On failure this line is skipped, so the text and the pending files stay for a retry.
            text.value = ""; pendingFiles.clear()
            cadence.activity()
            listState.animateScrollToItem(messages.size)
        } catch (e: Exception) { error.value = store.errorText(e) }
        // This reset runs after the catch, so the button is released after an error too.
        sending.value = false
    }
}
