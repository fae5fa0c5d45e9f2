package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmSidePanel
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * GED en panneau coulissant modal.
 *
 *  - Racine de conversation : passer [rootFolderId] (dossier de la messagerie)
 *    et les [conversationFiles] extraits des messages, affichés dans une
 *    section repliable.
 *  - Sans [rootFolderId] : navigation depuis la racine.
 */
@Composable
fun GedSidePanel(
    open: Boolean,
    onDismiss: () -> Unit,
    title: String = "GED",
    subtitle: String? = null,
    rootFolderId: Long?,
    rootName: String? = null,
    conversationFiles: List<GedFile> = emptyList(),
    messagerieFolderId: Long? = null,
    /** Préfixe des clés de préférences, distinct par contexte. */
    prefsKey: String = "ged",
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    // Null while there is no session, and rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let(::GedRepository) }

    val viewingFile = remember { mutableStateOf<GedFile?>(null) }
    val showAllFiles = remember { mutableStateOf(false) }
    val sharingFolder = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Pile de navigation (id, nom) sous la racine ; réinitialisée quand la racine change.
    val stack = remember(rootFolderId) { mutableStateListOf<Pair<Long, String>>() }

    val current = stack.lastOrNull()
    // With an empty stack this is rootFolderId, which may itself be null and means navigation from
    // the root.
    val currentId = current?.first ?: rootFolderId

    KrmSidePanel(
        open = open,
        onDismiss = onDismiss,
        title = title,
        subtitle = subtitle,
        prefsKey = prefsKey,
    ) {
        repo?.let { r ->
            with(
                GedSidePanelContent(
                    conversationFiles, rootFolderId, showAllFiles, r, primary, viewingFile, current, stack,
                    rootName, messagerieFolderId, currentId, store, onDismiss, sharingFolder, subtitle ?: title, open,
                ),
            ) { Content() }
        }
    }

    // The viewer is opened outside the side panel and always receives conversationFiles as its
    // file list.
    viewingFile.value?.let { file ->
        GedViewerDialog(file = file, onDismiss = { viewingFile.value = null }, files = conversationFiles)
    }
    // Sharing here always covers one folder only, with no file ids.
    sharingFolder.value?.let { (id, name) ->
        GedShareSheet(
            fileUuids = emptyList(),
            folderIds = listOf(id),
            targetName = name,
            onDismiss = { sharingFolder.value = null },
        )
    }
}

// Revenir à la racine vide la pile ; un dossier déjà dans la pile la tronque,
// sinon il est empilé.
internal fun navigateTo(
    currentId: Long?,
    stack: SnapshotStateList<Pair<Long, String>>,
    rootFolderId: Long?,
    folderId: Long?,
    folderName: String,
) {
    // Already on this folder (including the root when the stack is empty), so the stack is
    // left as is and no duplicate entry is pushed.
    if (folderId == currentId) return
    val index = stack.indexOfFirst { it.first == folderId }
    if (folderId != null && folderId != rootFolderId) {
        if (index >= 0) {
            // Pops down to the found entry so it becomes the top. For example, [A, B, C] going
            // to A (index 0) leaves [A].
            while (stack.size > index + 1) stack.removeAt(stack.lastIndex)
        } else {
            stack.add(folderId to folderName)
        }
    } else {
        // A null id or the root id clears the stack, so currentId falls back to rootFolderId.
        stack.clear()
    }
}
