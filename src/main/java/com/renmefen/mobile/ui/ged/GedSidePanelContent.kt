/*
 * Draws a conversation's side panel: a collapsible card of the conversation's files, then either
 * an empty state or a browser for the linked folder tree. All state comes from the caller. Folder
 * navigation is a shared `stack` of (id, name) pairs: folder taps push onto it, back actions pop
 * it, and the Messagerie chip replaces it. `current` and `currentId` are passed in separately from
 * `stack`. Header actions either set `store.pendingRoute` and then call `onDismiss`, or put the
 * folder into `sharingFolder`. Tapping a file row sets `viewing`.
 */
package com.renmefen.mobile.ui.ged

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.shell.ModuleRegistry
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Holds no state of its own. Each MutableState and the SnapshotStateList belong to the caller, so
 * a write made here recomposes whatever else reads that state.
 */
internal class GedSidePanelContent(
    private val conversationFiles: List<GedFile>,
    private val rootFolderId: Long?,
    private val showAllFiles: MutableState<Boolean>,
    private val repo: GedRepository,
    private val primary: Color,
    private val viewing: MutableState<GedFile?>,
    private val current: Pair<Long, String>?,
    private val stack: SnapshotStateList<Pair<Long, String>>,
    private val rootName: String?,
    private val messagerieFolderId: Long?,
    private val currentId: Long?,
    private val store: AuthStore,
    private val onDismiss: () -> Unit,
    private val sharingFolder: MutableState<Pair<Long, String>?>,
    private val subtitle: String,
    private val open: Boolean
) {
    /**
     * Declared on BoxScope but fills the whole area with a single Column, so the files card, the
     * header and the browser stack vertically.
     */
    @Composable
    fun BoxScope.Content() {
        Column(modifier = Modifier.fillMaxSize()) {
            if (conversationFiles.isNotEmpty()) {
                // While collapsed, only the first four files are shown. For example, with 7 files
                // the card shows 4, and after expanding it shows all 7.
                val recent = if (showAllFiles.value) conversationFiles else conversationFiles.take(4)
                // The trailing count is always the full total, not the number of rows currently
                // shown.
                KrmSectionLabel(
                    "Fichiers de la conversation",
                    modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                    trailing = conversationFiles.size.toString()
                )
                KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), 0.dp) {
                    Column {
                        recent.forEachIndexed { i, file ->
                            FileRow(file, repo, false, false, onClick = { viewing.value = file })
                            // Dividers go only between rows. Three rows get two dividers and a
                            // single row gets none.
                            if (i < recent.lastIndex) {
                                HorizontalDivider(
                                    color = primary.copy(alpha = 0.12f),
                                    modifier = Modifier.padding(horizontal = 12.dp)
                                )
                            }
                        }
                        // The toggle row appears only with five or more files. Collapsed with 7
                        // files it reads "Voir les 7 fichiers"; expanded it reads "Replier".
                        if (conversationFiles.size > 4) {
                            HorizontalDivider(color = primary.copy(alpha = 0.12f))
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { showAllFiles.value = !showAllFiles.value }
                                    .padding(vertical = 8.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = if (showAllFiles.value) "Replier" else "Voir les ${conversationFiles.size} fichiers",
                                    style = KrmTheme.headingFont,
                                    color = primary
                                )
                            }
                        }
                    }
                }
            }
            // With no linked root folder there is no header or browser. If there are also no
            // conversation files, the empty state is shown; otherwise only the files card appears.
            if (rootFolderId == null) {
                if (conversationFiles.isEmpty()) {
                    KrmEmptyState(
                        Icons.Filled.FolderOff, "Aucune GED liée",
                        "Cette conversation n'est rattachée à aucune affaire ni aucun projet : les fichiers échangés apparaîtront ici."
                    )
                }
            } else {
                // Header: back / folder icon, current folder title and folder actions
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, end = KrmTheme.spacing, top = 10.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A null `current` means the browser is at the root, so a static folder icon
                    // replaces the back button.
                    if (current != null) {
                        // Pops the top entry. This requires `stack` to be non-empty whenever
                        // `current` is non-null. Keying on the list instance keeps the same lambda
                        // across recompositions.
                        val onPop: () -> Unit = remember(stack) { { stack.removeAt(stack.lastIndex) } }
                        IconButton(
                            onClick = onPop
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                    } else {
                        Icon(Icons.Filled.Folder, null, modifier = Modifier.padding(start = 12.dp).size(20.dp), tint = primary)
                    }
                    // The title falls back from the current folder's name to the root name, then
                    // to "GED".
                    Text(
                        current?.second ?: rootName ?: "GED",
                        style = KrmTheme.headingFont,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(start = 4.dp), color = KrmTheme.Gray.g900
                    )
                    // The chip shows only when a Messagerie folder exists and the panel is not
                    // already inside it.
                    if (messagerieFolderId != null && currentId != messagerieFolderId) {
                        // Replaces the whole path with a single Messagerie entry, so one back step
                        // from there returns to the root.
                        val onClearAdd: () -> Unit = remember(stack, messagerieFolderId) {
                            {
                                stack.clear()
                                stack.add(messagerieFolderId to "Messagerie")
                            }
                        }
                        KrmChip(
                            label = "Messagerie",
                            selected = false,
                            onClick = onClearAdd
                        )
                    }
                    if (currentId != null) {
                        // The keys include `current` and `rootName`, so the name captured in the
                        // lambda follows the folder being shown.
                        val onRegister: () -> Unit = remember(store, currentId, current, rootName, onDismiss) {
                            {
                                val name = current?.second ?: rootName ?: "Dossier"
                                // For `currentId` 42 named "Plans", this sets "ged/folder/42/"
                                // followed by the encoded form of "Plans". If neither `current`
                                // nor `rootName` is set, the name falls back to "Dossier".
                                store.pendingRoute = "ged/folder/$currentId/${ModuleRegistry.enc(name)}"
                                // `pendingRoute` is set before the dismiss callback runs, so the
                                // route is already in place when `onDismiss` is called.
                                onDismiss()
                            }
                        }
                        IconButton(onClick = onRegister) {
                            Text("💭", modifier = Modifier.size(20.dp))
                        }
                    }
                    if (currentId != null) {
                        val onShare: () -> Unit = remember(currentId, current, rootName) {
                            {
                                val name = current?.second ?: rootName ?: "Dossier"
                                // The caller reacts to this pair. The panel itself only records
                                // which folder to share.
                                sharingFolder.value = currentId to name
                            }
                        }
                        IconButton(onClick = onShare) {
                            Text("👥", modifier = Modifier.size(20.dp))
                        }
                    }
                }
                // weight(1f) gives the browser all the height left below the files card and the
                // header.
                Box(
                    Modifier.fillMaxWidth().weight(1f).background(KrmTheme.cardBackground)
                ) {
                    // Pushes the tapped folder's id and display name, making it the new top of the
                    // path.
                    val onClickFolder: (GedFolder) -> Unit = remember(stack) {
                        { f: GedFolder -> stack.add(f.id to f.displayName) }
                    }
                    // Forwards the current position, the stack and the root id, together with the
                    // requested id and name, to navigateTo.
                    val onOpenFolder = remember(currentId, stack, rootFolderId) {
                        { id: Long, name: String -> navigateTo(currentId, stack, rootFolderId, id, name) }
                    }
                    // Does nothing when the stack is empty, so calling it at the root is harmless.
                    val onBack: () -> Unit = remember(stack) {
                        { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
                    }
                    // The root title falls back to `subtitle` when there is no root name. This
                    // differs from the header, which falls back to "GED".
                    GedBrowser(
                        currentId,
                        false,
                        Modifier.fillMaxSize(),
                        onClickFolder = onClickFolder,
                        onOpenFolder = onOpenFolder,
                        onBack = onBack,
                        rootFolderId = rootFolderId,
                        rootTitle = rootName ?: subtitle
                    )
                    // The handler itself does not check for an empty stack. It relies on the
                    // `enabled` condition below.
                    val onBackPressed: () -> Unit = remember(stack) { { stack.removeAt(stack.lastIndex) } }
                    // Enabled only while the panel is open and the path is non-empty, so at the
                    // root the system back press passes to outer handlers instead of popping an
                    // empty list.
                    BackHandler(enabled = open && stack.isNotEmpty(), onBack = onBackPressed)
                }
            }
        }
    }
}
