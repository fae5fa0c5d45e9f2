/*
 * Renders the pieces of the document browser. These are a header with breadcrumb, search, sort,
 * type chips and a multi-selection bar; folder cells in weighted rows or a column; and file
 * thumbnails in rows of three or a detailed list. Alongside them come a load-more button, empty,
 * loading and restricted notices, and a compact FileRow. Shared state lives in MutableState
 * holders owned by the caller: taps write to selFolders or selFiles in multi-selection, and to
 * viewing, folderActions or fileActions otherwise, while the header writes sharing, bulkMoving and
 * confirmBulkDelete. Picker mode sends file taps to onToggleSelect and removes long presses and
 * the multi-selection toggle.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * En-tête du navigateur : titre, fil d'Ariane, recherche, filtre de type, vue grille/liste,
 * facettes et barre de sélection multiple (partager, déplacer, supprimer).
 */
@Composable
internal fun GedBrowserHeaderItem(
    showPageHeader: Boolean, pickerMode: Boolean, tenantName: String,
    onNavigateTo: (Long, String) -> Unit, relativeRootId: Long?, folderId: Long?,
    lc: ListControls, can: GedCapabilities, primary: Color, data: MutableState<GedBrowse?>,
    relativeRootName: String, onBackInHistory: () -> Unit, query: MutableState<String>,
    context: Context, grid: MutableState<Boolean>, types: List<Pair<String, String>>,
    type: MutableState<String?>, error: MutableState<String?>, multi: MutableState<Boolean>,
    selFiles: MutableState<Set<String>>, selFolders: MutableState<Set<Long>>, store: AuthStore,
    sharing: MutableState<GedShareTarget?>, bulkMoving: MutableState<Boolean>,
    confirmBulkDelete: MutableState<Boolean>, comparing: MutableState<List<GedCompareSource>?>,
) {
    // Null until the first browse result arrives; meanwhile the title falls back to
    // relativeRootName and the breadcrumb is empty.
    val view = data.value
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showPageHeader) {
            KrmPageHeader(
                icon = Icons.Filled.Folder,
                title = view?.currentFolder?.displayName ?: relativeRootName,
                subtitle = tenantName.ifBlank { null },
            )
        }
        // Fil d'Ariane : la racine relative puis les dossiers parcourus sous elle.
        val crumbs = view?.breadcrumb.orEmpty().let { all ->
            val i = all.indexOfFirst { it.id == relativeRootId }
            // Everything up to and including the relative root is dropped; with breadcrumb A(1),
            // B(2), C(3) and relativeRootId 2 only C remains, and if the root is not found the
            // whole breadcrumb is kept.
            if (i >= 0) all.drop(i + 1) else all
        }
        // Hidden only at the relative root with no crumbs below it; a null folderId equals a null
        // relativeRootId here.
        if (folderId != relativeRootId || crumbs.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back follows the caller's history callback rather than the breadcrumb.
                IconButton(onClick = onBackInHistory) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
                // Tapping the root name opens relativeRootId when it is set, and otherwise falls
                // back to going back in history.
                Text(relativeRootName, style = KrmTheme.captionFont, color = primary,
                    modifier = Modifier.combinedClickable { relativeRootId?.let { onNavigateTo(it, relativeRootName) } ?: onBackInHistory() })
                crumbs.forEach { c ->
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
                    // The crumb of the open folder is drawn dark and is not clickable; the others
                    // navigate with their own id and name, even when shown as Global.
                    val current = c.id == folderId
                    Text(
                        if (c.isGlobal == true) "Global" else c.name,
                        style = KrmTheme.captionFont,
                        color = if (current) KrmTheme.Gray.g900 else primary,
                        modifier = if (current) Modifier else Modifier.combinedClickable { onNavigateTo(c.id, c.name) },
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), verticalAlignment = Alignment.CenterVertically) {
            KrmSearchBar(query.value, { query.value = it }, Modifier.weight(1f), "Rechercher un fichier…")
            KrmSortMenuButton(lc)
            // The icon shows the view the tap switches to, not the current one.
            IconButton(onClick = { grid.value = !grid.value }) {
                Icon(if (grid.value) Icons.AutoMirrored.Filled.ViewList else Icons.Filled.GridView, if (grid.value) "Vue liste" else "Vue grille")
            }
            // Multi-selection is unavailable in picker mode; switching it off goes through
            // gedBrowserEndMulti, which receives both selection sets.
            if (!pickerMode) {
                IconButton(onClick = { if (multi.value) gedBrowserEndMulti(multi, selFiles, selFolders) else multi.value = true }) {
                    Icon(Icons.Filled.Checklist, "Sélection multiple", tint = if (multi.value) primary else KrmTheme.Gray.g600)
                }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null type is compared as the key all, so a chip keyed all is selected while no
            // type is set.
            types.forEach { (key, label) ->
                KrmChip(label, selected = (type.value ?: "all") == key) { type.value = key }
            }
        }
        KrmFacetBar(lc)
        if (multi.value) {
            // Files and folders are counted together; share and delete need at least one of
            // either.
            val n = selFiles.value.size + selFolders.value.size
            Row(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), verticalAlignment = Alignment.CenterVertically) {
                Text("$n sélectionné(s)", style = KrmTheme.bodyStrongFont, modifier = Modifier.weight(1f))
                // Builds one share target from both selections, labelled with the same count n.
                IconButton(enabled = n > 0, onClick = {
                    sharing.value = GedShareTarget(selFiles.value.toList(), selFolders.value.toList(), "$n élément(s)")
                }) { Icon(Icons.Filled.Share, "Partager") }
                // Capability flags are nullable, so null counts as no right; moving is enabled
                // only when files are selected, and folders alone leave it disabled.
                if (can.upload == true) {
                    IconButton(enabled = selFiles.value.isNotEmpty(), onClick = { bulkMoving.value = true }) { Icon(Icons.Filled.DriveFileMove, "Déplacer") }
                }
                // Shown when either delete or trash is allowed; the tap only opens the
                // confirmation.
                if (can.delete == true || can.trash == true) {
                    IconButton(enabled = n > 0, onClick = { confirmBulkDelete.value = true }) { Icon(Icons.Filled.Delete, "Supprimer", tint = KrmTheme.danger) }
                }
            }
        }
        error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing)) }
    }
}

/** Avis affiché quand l'accès au dossier est restreint. */
@Composable
internal fun GedRestrictedNotice() {
    KrmCard(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Lock, null, tint = KrmTheme.warning)
            Text("Dossier à accès restreint : vous n'avez pas les droits pour l'ouvrir.", style = KrmTheme.bodyFont)
        }
    }
}

@Composable
internal fun GedFoldersHeader(folders: List<GedFolder>) {
    // Counts only the folders passed in, not a server total.
    Text("Dossiers (${folders.size})", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted,
        modifier = Modifier.padding(horizontal = KrmTheme.spacing))
}

@Composable
internal fun GedFilesHeader(data: GedBrowse) {
    // Prefers the server total over the loaded count, so 40 loaded files out of a total of 125
    // show Fichiers (125).
    val n = data.meta?.total ?: data.files.orEmpty().size
    Text("Fichiers ($n)", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted,
        modifier = Modifier.padding(horizontal = KrmTheme.spacing))
}

/** Tap : ouvre (ou coche en sélection multiple) ; appui long : actions du dossier. */
@Composable
private fun GedFolderCell(
    folder: GedFolder, modifier: Modifier, onOpenFolder: (GedFolder) -> Unit, pickerMode: Boolean,
    multi: MutableState<Boolean>, selFolders: MutableState<Set<Long>>, folderActions: MutableState<GedFolder?>,
) {
    // The check follows selFolders alone, whatever the value of multi.
    val checked = folder.id in selFolders.value
    // In multi-selection a tap replaces the set with a new one that has the id added or removed,
    // so the state sees a change; otherwise it opens the folder. In picker mode the long-press
    // handler is null, so no folder actions open.
    KrmCard(
        modifier.combinedClickable(
            onClick = {
                if (multi.value) selFolders.value = if (checked) selFolders.value - folder.id else selFolders.value + folder.id
                else onOpenFolder(folder)
            },
            onLongClick = if (pickerMode) null else ({ folderActions.value = folder }),
        ),
        padding = 12.dp,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (checked) Icons.Filled.CheckCircle else Icons.Filled.Folder, null, tint = if (checked) KrmTheme.success else KrmTheme.warning)
            Text(folder.displayName, style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // A null access, or access all, shows no lock.
            if (folder.access != null && folder.access != "all") Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = KrmTheme.Gray.g400)
        }
    }
}

@Composable
internal fun GedFolderRow(
    row: List<GedFolder>, onOpenFolder: (GedFolder) -> Unit, pickerMode: Boolean,
    multi: MutableState<Boolean>, selFolders: MutableState<Set<Long>>, folderActions: MutableState<GedFolder?>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        row.forEach { GedFolderCell(it, Modifier.weight(1f), onOpenFolder, pickerMode, multi, selFolders, folderActions) }
        // A row with one folder gets a spacer, so its cell keeps half the width instead of filling
        // the row.
        if (row.size < 2) Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun GedFoldersList(
    folders: List<GedFolder>, onOpenFolder: (GedFolder) -> Unit, pickerMode: Boolean,
    multi: MutableState<Boolean>, selFolders: MutableState<Set<Long>>, folderActions: MutableState<GedFolder?>,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // In the list layout each folder cell takes the full width.
        folders.forEach { GedFolderCell(it, Modifier.fillMaxWidth(), onOpenFolder, pickerMode, multi, selFolders, folderActions) }
    }
}

/** Tap : sélection (choix ou sélection multiple) ou visionneuse ; appui long : actions du fichier. */
private fun Modifier.gedFileClicks(
    file: GedFile, pickerMode: Boolean, onToggleSelect: (GedFile) -> Unit, multi: MutableState<Boolean>,
    selFiles: MutableState<Set<String>>, viewing: MutableState<GedFile?>, fileActions: MutableState<GedFile?>,
): Modifier = combinedClickable(
    onClick = {
        when {
            // Picker mode is checked first, so taps go to onToggleSelect even when multi is on;
            // multi toggles the uuid in a new set, and otherwise the file opens in the viewer.
            pickerMode -> onToggleSelect(file)
            multi.value -> selFiles.value = if (file.uuid in selFiles.value) selFiles.value - file.uuid else selFiles.value + file.uuid
            else -> viewing.value = file
        }
    },
    onLongClick = if (pickerMode) null else ({ fileActions.value = file }),
)

@Composable
internal fun GedFileRow(
    row: List<GedFile>, repo: GedRepository, pickerMode: Boolean, selected: Set<String>,
    onToggleSelect: (GedFile) -> Unit, multi: MutableState<Boolean>, selFiles: MutableState<Set<String>>,
    viewing: MutableState<GedFile?>, fileActions: MutableState<GedFile?>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A file shows as checked when it is in either the picker selection or the multi-selection
        // set.
        row.forEach { f ->
            val checked = f.uuid in selected || f.uuid in selFiles.value
            Column(Modifier.weight(1f).gedFileClicks(f, pickerMode, onToggleSelect, multi, selFiles, viewing, fileActions)) {
                Box {
                    // Thumbnails are square and fill the cell width.
                    GedThumb(f, repo, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)))
                    if (checked) Icon(Icons.Filled.CheckCircle, null, Modifier.align(Alignment.TopEnd).padding(4.dp), tint = KrmTheme.success)
                }
                Text(f.displayName, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Pads the row to three columns so partial rows keep their cell widths; a row of one gets
        // two spacers, and a count of three or more adds none.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
internal fun GedFilesList(
    files: List<GedFile>, repo: GedRepository, pickerMode: Boolean, selected: Set<String>,
    onToggleSelect: (GedFile) -> Unit, multi: MutableState<Boolean>, selFiles: MutableState<Set<String>>,
    viewing: MutableState<GedFile?>, fileActions: MutableState<GedFile?>,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        files.forEach { f ->
            val checked = f.uuid in selected || f.uuid in selFiles.value
            Row(
                Modifier.fillMaxWidth().gedFileClicks(f, pickerMode, onToggleSelect, multi, selFiles, viewing, fileActions),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GedThumb(f, repo, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
                Column(Modifier.weight(1f)) {
                    Text(f.displayName, style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // sizeHuman is preferred over humanSize(size); null parts are dropped, and
                    // when all are null the caption line is left out.
                    val sub = listOfNotNull(f.sizeHuman ?: f.size?.let(::humanSize), f.uploadedByName, f.createdAt).joinToString(" · ")
                    if (sub.isNotEmpty()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1)
                }
                if (checked) Icon(Icons.Filled.CheckCircle, null, tint = KrmTheme.success)
            }
        }
    }
}

/** Page suivante de fichiers, ajoutée à la vue courante. */
@Composable
internal fun GedFilesLoadMore(
    files: List<GedFile>, view: GedBrowse, scope: CoroutineScope, repo: GedRepository, folderId: Long?,
    query: MutableState<String>, type: MutableState<String?>, lc: ListControls, store: AuthStore,
    loadingMore: MutableState<Boolean>, filePages: MutableState<Int>, data: MutableState<GedBrowse?>,
    error: MutableState<String?>,
) {
    Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.Center) {
        // The spinner replaces the button while loadingMore is true.
        if (loadingMore.value) {
            KrmLoading()
        } else {
            // Shows loaded over total; without meta both numbers are the loaded count.
            KrmSecondaryButton("Afficher plus (${files.size}/${view.meta?.total ?: files.size})", onClick = {
                scope.launch {
                    loadingMore.value = true
                    try {
                        // Asks for the page after filePages with the current query, type and sort
                        // params; the counter advances only after success, so a failed attempt
                        // retries the same page next time.
                        val next = repo.browse(folderId, query.value, type.value, filePages.value + 1, lc.params())
                        // appending merges the next page into the current view; a null view stays
                        // null.
                        data.value = data.value?.appending(next)
                        filePages.value += 1
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    // Reset after both success and a caught exception.
                    loadingMore.value = false
                }
            })
        }
    }
}

@Composable
internal fun GedEmptyFolder(can: GedCapabilities, query: MutableState<String>) {
    // The title depends only on the query, so a type filter alone still gives Dossier vide.
    KrmEmptyState(
        icon = Icons.Filled.Folder,
        title = if (query.value.isNotEmpty()) "Aucun résultat" else "Dossier vide",
        message = when {
            query.value.isNotEmpty() -> "Modifiez la recherche ou le filtre."
            // The upload hint appears only when upload is explicitly true; otherwise no message is
            // shown.
            can.upload == true -> "Ajoutez des fichiers avec le bouton +."
            else -> null
        },
    )
}

@Composable
internal fun GedLoadingNotice() {
    KrmLoading(message = "Chargement…")
}

/**
 * Ligne de fichier compacte : vignette, nom, taille et date ; coche en mode sélection
 * ([selecting], [selected]) et bouton de partage si [onShare].
 */
@Composable
internal fun FileRow(
    file: GedFile, repo: GedRepository?, selecting: Boolean, selected: Boolean,
    onClick: () -> Unit, onShare: (() -> Unit)? = null,
) {
    // The whole row is the click target; the share button inside takes its own taps.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // repo may be null here and is passed to GedThumb as is.
        GedThumb(file, repo, Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f)) {
            Text(file.displayName, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Unlike GedFilesList, no uploader name is shown; the caption joins size and date and
            // is omitted when both are null.
            val sub = listOfNotNull(file.sizeHuman ?: file.size?.let(::humanSize), file.createdAt).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1)
        }
        // The check appears on every row while selecting, green when selected and gray otherwise.
        if (selecting) Icon(Icons.Filled.CheckCircle, null, tint = if (selected) KrmTheme.success else KrmTheme.Gray.g300)
        // The share button exists only when onShare is given.
        if (onShare != null) IconButton(onClick = onShare) { Icon(Icons.Filled.Share, "Partager", Modifier.size(18.dp), tint = KrmTheme.Gray.g600) }
    }
}
