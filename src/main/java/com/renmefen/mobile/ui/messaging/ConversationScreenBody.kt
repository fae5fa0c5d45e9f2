/*
 * Draws the conversation screen. From top to bottom it shows an optional banner for linked
 * conversations, an error banner, a lazily built message list, and a composer for sending
 * messages. The class owns no state of its own. It only reads and writes the MutableState and
 * SnapshotStateList objects handed to it, so any change to them, from here or from the helpers it
 * calls, recomposes the affected parts. Paging in older messages is done by OlderMessagesLoader
 * and sending by sendMessage. Both receive the same shared state objects that this body renders.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AdaptiveCadence
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles everything the screen body needs so that the caller can draw it with a single call,
 * body(padding). canSend and linked are plain values, so they stay fixed for the life of an
 * instance. The remaining parameters are observable state and keep changing.
 */
internal class ConversationScreenBody(
    private val linked: MsgLinked?,
    private val listState: LazyListState,
    private val primary: Color,
    private val scope: CoroutineScope,
    private val repo: MessagingRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val nav: NavController,
    private val myId: Long?,
    private val conversation: MutableState<MsgConversation?>,
    private val gedRepo: GedRepository,
    private val error: MutableState<String?>,
    private val messages: SnapshotStateList<MsgMessage>,
    private val hasMore: MutableState<Boolean>,
    private val loadingOlder: MutableState<Boolean>,
    private val viewing: MutableState<GedFile?>,
    private val initialLoaded: MutableState<Boolean>,
    private val pendingFiles: SnapshotStateList<GedFile>,
    private val folders: MutableState<MsgFolders?>,
    private val selectedFolder: MutableState<MsgFolder?>,
    private val foldersLoading: MutableState<Boolean>,
    private val showFolderPicker: MutableState<Boolean>,
    private val cadence: AdaptiveCadence,
    private val canSend: Boolean,
    private val showUpload: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
        // Banner for linked (external) conversations.
        linked?.let { LinkedBanner(it) }
        // Shown whenever error is non-null. The older-page loader, sendMessage and the list
        // placeholder condition below all share this same error state.
        error.value?.let {
            KrmErrorBanner(
                it,
                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
            )
        }

        // weight(1f) gives the list all the height left between the banners and the composer,
        // which keeps the composer pinned to the bottom.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The loader item is added only when hasMore is true and at least one message is
            // loaded, so an empty conversation never shows it even if hasMore is true.
            if (hasMore.value && messages.isNotEmpty()) {
                item {
                    OlderMessagesLoader(
                        primary = primary,
                        scope = scope,
                        repo = repo,
                        uuid = uuid,
                        store = store,
                        loadingOlder = loadingOlder,
                        messages = messages,
                        hasMore = hasMore,
                        error = error,
                    )
                }
            }
            // Rows are keyed by message id. When older messages are inserted at index 0, existing
            // rows keep their identity instead of being rebound by position. LazyColumn requires
            // these keys to be unique, so two messages with the same id in the list would fail at
            // layout.
            items(messages.size, key = { messages[it].id }) { index ->
                MessageRow(
                    msg = messages[index],
                    nav = nav,
                    myId = myId,
                    gedRepo = gedRepo,
                    currentConversation = conversation,
                    viewing = viewing,
                )
            }
            // The placeholder depends only on initialLoaded and error, not on messages.size. It
            // shows while initialLoaded is false and no error is set, and once an error appears
            // the banner above takes its place.
            if (!initialLoaded.value && error.value == null) {
                item { NoMessagesPlaceholder() }
            }
        }

        // ── Composer ────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(KrmTheme.cardBackground)
                .navigationBarsPadding()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Pending-file chips (tap × to remove)
            if (pendingFiles.isNotEmpty()) {
                // Scrolls sideways so that any number of pending-file chips stays on one line
                // instead of wrapping.
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip reads its GedFile from pendingFiles, so removing an entry from
                    // that list drops its chip on the next recomposition.
                    pendingFiles.forEach { f ->
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(KrmTheme.Gray.g100)
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // isImage is compared with true because it may be null. Both null and
                            // false fall back to the generic file icon.
                            Icon(
                                if (f.isImage == true) Icons.Filled.Image
                                else Icons.AutoMirrored.Filled.InsertDriveFile,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = primary,
                            )
                            // The file name is capped at 140dp and cut to one line with an
                            // ellipsis, so a long name cannot push the remove icon out of the
                            // chip.
                            Text(
                                f.displayName,
                                color = KrmTheme.Gray.g800,
                                style = KrmTheme.captionFont,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = 140.dp),
                            )
                            // The remove action deletes every pending entry whose id matches this
                            // chip, so duplicates sharing an id disappear together.
                            Icon(
                                Icons.Filled.Cancel,
                                contentDescription = "Retirer",
                                tint = KrmTheme.Gray.g400,
                                modifier = Modifier
                                    .size(16.dp)
                                    .clickable { pendingFiles.removeAll { it.id == f.id } },
                            )
                        }
                    }
                }

                // Destination folder chip for the pending files, shown only on
                // linked conversations; defaults to Messagerie. Tap opens the
                // picker.
                if (linked != null) {
                    // The label falls back in order: the user's selected folder, then the
                    // messagerie folder from the fetched folders, then the literal "Messagerie".
                    // For example, with nothing selected and folders still null, the chip reads
                    // "Messagerie".
                    val destName = selectedFolder.value?.name
                        ?: folders.value?.messagerieFolder?.name
                        ?: "Messagerie"
                    // loading comes from foldersLoading, which the click handler below sets for
                    // the duration of a folder fetch.
                    FolderChip(
                        label = destName,
                        loading = foldersLoading.value,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        onClick = {
                            scope.launch {
                                // Folders are fetched only when none are cached, so reopening the
                                // picker reuses them.
                                if (folders.value == null) {
                                    // The flag is raised before the suspend call so that the chip
                                    // shows its loading state while repo.folders runs.
                                    foldersLoading.value = true
                                    // runCatching keeps a failed fetch from escaping the
                                    // coroutine. On failure folders stays null and error is left
                                    // untouched, so the next tap simply tries the fetch again.
                                    runCatching { repo.folders(uuid) }.onSuccess {
                                        folders.value = it
                                    }
                                    // Reached after both success and failure, because runCatching
                                    // never rethrows, so the chip cannot stay stuck in its loading
                                    // state.
                                    foldersLoading.value = false
                                }
                                // The picker opens only after any fetch has finished, even when
                                // that fetch failed and folders is still null.
                                showFolderPicker.value = true
                            }
                        },
                    )
                }
            }

            // Bottom alignment keeps the attach and send buttons level with the last line as the
            // text field grows to up to five lines.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Attach files.
                IconButton(onClick = { showUpload.value = true }) {
                    // Tapping only sets showUpload to true; this body does not read that flag
                    // itself.
                    UploadIcon(primary)
                }
                // Each edit writes text.value and then signals activity to cadence.
                // MessageFieldDecoration receives the current text together with the inner field,
                // so it is redrawn on every change.
                BasicTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        // Each keystroke counts as activity for the adaptive cadence.
                        cadence.activity()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(KrmTheme.cardBackground)
                        .border(1.dp, KrmTheme.border, RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    textStyle = KrmTheme.bodyFont.copy(color = KrmTheme.Gray.g900),
                    cursorBrush = SolidColor(primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Default,
                    ),
                    maxLines = 5,
                    decorationBox = { inner ->
                        MessageFieldDecoration(text = text.value, innerTextField = inner)
                    },
                )
                // The button is enabled, and drawn in the primary colour, only when canSend is
                // true and sending is false. While a send is in progress it turns grey and ignores
                // taps.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (canSend && !sending.value) primary else KrmTheme.Gray.g300)
                        .clickable(enabled = canSend && !sending.value) {
                            // Receives the same shared state objects that this body draws, so any
                            // changes it makes to sending, messages, text, pendingFiles or error
                            // show up here through recomposition.
                            sendMessage(
                                repo = repo,
                                uuid = uuid,
                                canSend = canSend,
                                scope = scope,
                                sending = sending,
                                pendingFiles = pendingFiles,
                                linked = linked,
                                folders = folders,
                                selectedFolder = selectedFolder,
                                cadence = cadence,
                                messages = messages,
                                text = text,
                                error = error,
                                store = store,
                                listState = listState,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While sending is true, a small white spinner replaces the arrow icon,
                    // matching the disabled grey background set above.
                    if (sending.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            Icons.Filled.ArrowUpward,
                            contentDescription = "Envoyer",
                            tint = Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
        }
        }
    }
}
