/*
 * Compose screens for browsing GED folders and the trash, plus the dialogs and sheets they open.
 * GedBrowser keeps its screen state in remembered MutableState holders and hands them to the load
 * and action helpers, which reload the listing after a change. Its dialogs and sheets are shown
 * while their state holder is non-null or true. Files from the camera, gallery or file picker wait
 * in a queue in the add sheet until they are sent. GedFolderPickerSheet flattens the folder tree
 * into move and copy targets, and gedFolderPickerSheetPick blocks overlapping picks.
 */
package com.renmefen.mobile.ui.ged

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.rememberGeoFixProvider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Filtres de type proposés au-dessus de la liste. */
private val GED_TYPES = listOf("all" to "Tous", "image" to "Images", "pdf" to "PDF", "document" to "Documents")

/** Écran GED d'un dossier ([folderId] null : racine), branché sur la navigation. */
@Composable
fun GedBrowserScreen(nav: NavController, folderId: Long?, name: String) {
    // Folder routes carry the id and the URL-encoded display name, so names with slashes or spaces
    // still fit in one route segment. Opening a folder pushes a new screen instead of changing
    // folderId in place.
    KrmScaffold { inner ->
        GedBrowser(
            folderId,
            true,
            Modifier.fillMaxSize().padding(inner),
            onClickFolder = { f -> nav.navigate("ged/folder/${f.id}/${Uri.encode(f.displayName)}") },
            onOpenFolder = { id, n -> nav.navigate("ged/folder/$id/${Uri.encode(n)}") },
            onBack = { nav.popBackStack() },
            // Le fil d'Ariane part toujours de la racine GED ; [name] titre la racine elle-même.
            rootTitle = if (folderId == null) name else "GED",
            onTrash = { nav.navigate("ged/trash") },
        )
    }
}

/**
 * Navigateur GED : dossiers et fichiers, recherche, type, grille/liste, pages, sélection
 * multiple, ajouts (photo, galerie, fichiers, dossier) et actions sur fichiers et dossiers.
 */
@Composable
fun GedBrowser(
    folderId: Long?,
    showPageHeader: Boolean,
    modifier: Modifier = Modifier,
    onClickFolder: (GedFolder) -> Unit,
    onOpenFolder: (Long, String) -> Unit,
    onBack: () -> Unit,
    rootFolderId: Long? = null,
    rootTitle: String = "GED",
    onTrash: (() -> Unit)? = null,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The repository is rebuilt when the session object changes, and it is null while there is no
    // session; the screen then shows only a loading indicator.
    val repo = remember(store.session) { store.session?.let { GedRepository(it) } }
    val lc = rememberListControls(emptyArray())
    val data = remember { mutableStateOf<GedBrowse?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val type = remember { mutableStateOf<String?>(null) }
    // This counts the file pages the user has loaded. gedBrowserLoad re-fetches that many pages,
    // and pull-to-refresh resets it to 1.
    val filePages = remember { mutableStateOf(1) }
    val restricted = remember { mutableStateOf(false) }
    val lastFolder = remember { mutableStateOf<Long?>(null) }
    val grid = remember { mutableStateOf(false) }
    val multi = remember { mutableStateOf(false) }
    val selFiles = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selFolders = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // From here most holders drive one dialog or sheet each: non-null or true shows it, and null
    // or false hides it.
    val sharing = remember { mutableStateOf<GedShareTarget?>(null) }
    val bulkMoving = remember { mutableStateOf(false) }
    val confirmBulkDelete = remember { mutableStateOf(false) }
    val comparing = remember { mutableStateOf<List<GedCompareSource>?>(null) }
    val folderActions = remember { mutableStateOf<GedFolder?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val fileActions = remember { mutableStateOf<GedFile?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    // attachGeo is the user's choice to send the phone position with uploads. geoNote holds the
    // message shown when no position could be obtained.
    val attachGeo = remember { mutableStateOf(false) }
    val geoNote = remember { mutableStateOf<String?>(null) }
    // Saisie de nom en cours : (titre, valeur initiale, action à la validation).
    val naming = remember { mutableStateOf<Triple<String, String, suspend (String) -> Unit>?>(null) }
    // This pairs the folder picker title with the action run on the chosen destination, where null
    // means the root.
    val moving = remember { mutableStateOf<Pair<String, suspend (Long?) -> Unit>?>(null) }
    val versionsOf = remember { mutableStateOf<GedFile?>(null) }
    val usageOf = remember { mutableStateOf<GedFile?>(null) }
    val annotating = remember { mutableStateOf<GedFile?>(null) }
    val sharingFolder = remember { mutableStateOf<GedFolder?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val geo = rememberGeoFixProvider()

    // The effect restarts when the repository, folder, search text, type filter or list-control
    // query changes, and the previous run is cancelled. That cancellation is why the load helpers
    // rethrow CancellationException.
    LaunchedEffect(repo, folderId, query.value, type.value, lc.query) {
        gedBrowserReload(folderId, lastFolder, data, loading, filePages, query, repo, lc, store, error, type, restricted)
    }

    // File d'envoi : les fichiers choisis s'y ajoutent (retrait possible) jusqu'à « Envoyer ».
    val queue = remember { mutableStateListOf<PendingUpload>() }
    // Reopens the add sheet after a picker returns, so the queue can be reviewed. An empty pick
    // with an empty queue leaves the sheet closed.
    fun enqueue(files: List<PendingUpload>) {
        queue.addAll(files)
        if (queue.isNotEmpty()) adding.value = true
    }
    // Envoi d'un lot, avec la position du téléphone si demandée.
    fun send(files: List<PendingUpload>) {
        if (files.isEmpty()) return
        scope.launch {
            // When a position is requested but the fix comes back null, geoNote is set and the
            // batch is still sent, with a null position. Without the request, no fix is asked for.
            val fix = if (attachGeo.value) geo.fix(false).also { if (it == null) geoNote.value = "Position indisponible : fichiers envoyés sans position." } else null
            gedBrowserUploadFiles(uploading, repo, folderId, store, lc, data, loading, error, query, type, filePages, restricted, scope, snackbar, files, fix)
        }
    }
    // URIs are read on the IO dispatcher. Any URI for which uriToPendingUpload returns null is
    // dropped from the batch.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { enqueue(withContext(Dispatchers.IO) { uris.mapNotNull { uriToPendingUpload(context, it) } }) }
    }
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        scope.launch {
            enqueue(withContext(Dispatchers.IO) {
                // Gallery images are re-encoded by jpegForUpload and renamed with .jpg, so
                // "scan.png" becomes "scan.jpg". A name without a dot, such as "scan", also
                // becomes "scan.jpg", because substringBeforeLast then returns the whole name.
                uris.mapNotNull { uriToPendingUpload(context, it) }
                    .map { p -> PendingUpload(p.name.substringBeforeLast('.') + ".jpg", jpegForUpload(p.bytes), "image/jpeg") }
            })
        }
    }
    // The temp file target is kept in saveable state, so it survives activity recreation while the
    // camera app is in front.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        // The holder is cleared before use, so a later result cannot pick up the same file.
        cameraFile.value = null
        // On success the bytes are read on IO, re-encoded and queued under a timestamped name, and
        // the finally deletes the temp file even if reading fails. On cancel, any file is deleted
        // directly.
        if (ok && f != null) scope.launch {
            try {
                val bytes = jpegForUpload(withContext(Dispatchers.IO) { f.readBytes() })
                enqueue(listOf(PendingUpload("photo_${System.currentTimeMillis()}.jpg", bytes, "image/jpeg")))
            } finally {
                f.delete()
            }
        } else f?.delete()
    }

    val view = data.value
    // With no data yet, every capability is null. Checks written as == true treat null as denied
    // (upload, manageFolders, copy, versions, usage, replace). Checks written as != false treat
    // null as allowed (tags, rotate, trash).
    val can = view?.can ?: GedCapabilities(null, null, null, null)
    Box(modifier) {
        val r = repo
        // Without a repository nothing can load, so only a spinner is shown.
        if (r == null) {
            KrmLoading()
        } else {
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // Refresh drops back to a single file page before reloading, and
                        // ApiCacheBypass is added to the coroutine context of this load.
                        refreshing.value = true
                        filePages.value = 1
                        gedBrowserLoad(r, lc, folderId, store, data, loading, error, query, type, filePages, restricted)
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The content builder returns a function, which is invoked at once with the box
                // scope.
                GedBrowserPullToRefreshContent(
                    showPageHeader, false, store.session?.tenantName.orEmpty(), onOpenFolder, rootFolderId, folderId,
                    rootTitle, krmPrimary, onBack, query, lc, context, type, can, store, onClickFolder, r,
                    emptySet(), {}, scope, data, grid, GED_TYPES, error, multi, selFiles, selFolders, sharing,
                    bulkMoving, confirmBulkDelete, comparing, restricted, folderActions, viewing, fileActions,
                    loadingMore, filePages, loading,
                )(this)
            }
        }
        Column(Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
            // The trash shortcut is shown only when the caller supplies onTrash.
            if (onTrash != null) {
                IconButton(onClick = onTrash) { Icon(Icons.Filled.DeleteOutline, "Corbeille", tint = KrmTheme.Gray.g600) }
            }
            // The add button appears when the user may upload or manage folders. While an upload
            // runs it shows a spinner and ignores taps.
            if (can.upload == true || can.manageFolders == true) {
                FloatingActionButton(onClick = { if (!uploading.value) adding.value = true }, containerColor = krmPrimary) {
                    if (uploading.value) KrmLoading() else Icon(Icons.Filled.Add, "Ajouter")
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (adding.value) {
        KrmModalBottomSheet(onDismissRequest = { adding.value = false }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = KrmTheme.spacing).padding(bottom = 12.dp)) {
                Text("Ajouter", style = KrmTheme.headingFont, modifier = Modifier.padding(vertical = 8.dp))
                // The upload rows need can.upload and the folder row needs can.manageFolders, so a
                // sheet may show only one of the two groups.
                if (can.upload == true) {
                    if (queue.isNotEmpty()) {
                        UploadQueueContent(queue, krmPrimary)
                        // send receives a copy of the queue, because the queue is cleared right
                        // after this call, before the launched upload uses the list.
                        KrmPrimaryButton("Envoyer (${queue.size})", onClick = {
                            adding.value = false
                            send(queue.toList())
                            queue.clear()
                        })
                    }
                    AttachLocationContent(krmPrimary, attachGeo, geoNote)
                    GedSheetRow(Icons.Filled.PhotoCamera, "Prendre une photo") {
                        adding.value = false
                        // Each photo gets a fresh temp file under cacheDir/camera, exposed to the
                        // camera app through FileProvider with Brand.FILE_AUTHORITY. The file is
                        // stored in cameraFile before launching, so the result callback can find
                        // it.
                        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                        val f = File.createTempFile("ged_", ".jpg", dir)
                        cameraFile.value = f
                        takePhoto.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, f))
                    }
                    GedSheetRow(Icons.Filled.PhotoLibrary, "Choisir dans la galerie") {
                        adding.value = false
                        pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    GedSheetRow(Icons.Filled.AttachFile, "Importer des fichiers") {
                        adding.value = false
                        pickFiles.launch("*/*")
                    }
                }
                if (can.manageFolders == true) {
                    GedSheetRow(Icons.Filled.CreateNewFolder, "Nouveau dossier") {
                        adding.value = false
                        // The naming dialog stores the create action. On save, the function
                        // returned by gedBrowserCreateFolderFlow gets the typed name and "all".
                        naming.value = Triple("Nouveau dossier", "") { n ->
                            gedBrowserCreateFolderFlow(repo, folderId, store, lc, data, loading, error, query, type, filePages, restricted, scope, snackbar)(n, "all")
                        }
                    }
                }
            }
        }
    }

    // The viewer receives the current folder's file list, which is empty when nothing is loaded.
    viewing.value?.let { f -> GedViewerDialog(file = f, onDismiss = { viewing.value = null }, files = view?.files.orEmpty()) }

    fileActions.value?.let { f ->
        val actions = buildList {
            // The file actions are rebuilt on each recomposition from the file and the current
            // capabilities; Renommer, Partager and Lien de partage are always offered.
            add(GedAction("Renommer", Icons.Filled.Edit) {
                naming.value = Triple("Renommer le fichier", f.displayName) { n ->
                    repo?.let { renameGedFileAction(n, it, f, store, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar) }
                }
            })
            if (can.tags != false) add(GedAction("Annoter", Icons.Filled.Label) { annotating.value = f })
            if (f.isImage == true && can.rotate != false) add(GedAction("Pivoter", Icons.Filled.RotateRight) {
                scope.launch { rotateGedFileAndLoad(repo, f, lc, folderId, store, data, loading, error, query, type, filePages, restricted, scope, snackbar) }
            })
            add(GedAction("Partager", Icons.Filled.Share) { scope.launch { shareGedFileAction(repo, context, f, store, scope, snackbar, error) } })
            add(GedAction("Lien de partage", Icons.Filled.Link) { sharing.value = GedShareTarget(listOf(f.uuid), emptyList(), f.displayName) })
            if (can.upload == true) add(GedAction("Déplacer", Icons.Filled.DriveFileMove) {
                // Move sends the file to the picked folder, or to the root when the pick is null,
                // through gedBrowserPerform with a reload and a snackbar.
                moving.value = "Déplacer vers…" to { t -> gedBrowserPerform(store, repo, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, "Fichier déplacé") { repo!!.move(listOf(f.uuid), t) } }
            })
            if (can.copy == true) add(GedAction("Copier", Icons.Filled.ContentCopy) {
                // The copy function is built first and called only with a non-null destination, so
                // picking the root does nothing here.
                moving.value = "Copier vers…" to { t -> gedBrowserCopyAction(repo, f, lc, folderId, store, data, loading, error, query, type, filePages, restricted, scope, snackbar).let { copy -> t?.let { copy(it) } } }
            })
            if (can.versions == true) add(GedAction("Versions", Icons.Filled.History) { versionsOf.value = f })
            if (can.usage == true) add(GedAction("Utilisation", Icons.Filled.Home) { usageOf.value = f })
            if (can.trash != false) add(GedAction("Mettre à la corbeille", Icons.Filled.Delete, danger = true) {
                scope.launch { trashAndNotify(repo, f, store, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar) }
            })
        }
        GedActionSheet(f.displayName, actions) { fileActions.value = null }
    }

    folderActions.value?.let { folder ->
        val actions = buildList {
            // Renaming and sharing with colleagues need manageFolders or updateFolders, while
            // deletion needs manageFolders alone.
            if (can.manageFolders == true || can.updateFolders == true) add(GedAction("Renommer", Icons.Filled.Edit) {
                // Renaming resends the folder's current access, and uses "all" when the folder has
                // none.
                naming.value = Triple("Renommer le dossier", folder.name) { n ->
                    gedBrowserFolderSave(repo, folder, store, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, n, folder.access ?: "all")
                }
            })
            if (can.manageFolders == true || can.updateFolders == true) add(GedAction("Partager avec des collègues", Icons.Filled.Group) { sharingFolder.value = folder })
            // Pinning on the home screen is offered whatever the capabilities.
            add(GedAction("Épingler sur l'accueil", Icons.Filled.PushPin) { scope.launch { toggleFolderShortcut(store, folder, scope, snackbar) } })
            add(GedAction("Lien de partage", Icons.Filled.Link) { sharing.value = GedShareTarget(emptyList(), listOf(folder.id), folder.displayName) })
            if (can.manageFolders == true) add(GedAction("Supprimer le dossier", Icons.Filled.Delete, danger = true) {
                // With no repository this action does nothing. Otherwise the folder is deleted
                // through gedBrowserPerform, with a reload and "Dossier supprimé".
                repo?.let { r -> scope.launch { gedBrowserPerform(store, r, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, "Dossier supprimé") { deleteGedFolder(r, folder) } } }
            })
        }
        GedActionSheet(folder.displayName, actions) { folderActions.value = null }
    }

    if (confirmBulkDelete.value) {
        // The dialog text shows the selection sizes as they are when the dialog is composed.
        AlertDialog(
            onDismissRequest = { confirmBulkDelete.value = false },
            title = { Text("Supprimer la sélection ?") },
            text = { GedBrowserSummary(selFiles.value.size, selFolders.value.size) },
            confirmButton = {
                GedBulkDeleteButton(scope, repo, lc, folderId, query, type, store, snackbar, confirmBulkDelete, data, selFiles, selFolders, multi, loading, error, filePages, restricted)
            },
            dismissButton = { GedDismissBulkDeleteButton(confirmBulkDelete) },
        )
    }
    if (bulkMoving.value) {
        // Bulk move hands the selected folder count and the selection states to gedMoveSelected.
        GedFolderPickerSheet(repo, "Déplacer vers…", onPick = { t ->
            gedMoveSelected(t, selFolders.value.size, selFiles, repo, store, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, multi, selFolders)
        }, onDismiss = { bulkMoving.value = false })
    }
    moving.value?.let { (title, onPick) ->
        GedFolderPickerSheet(repo, title, onPick = onPick, onDismiss = { moving.value = null })
    }
    // onSave is a suspend function, so the dialog's plain callback launches it in the screen
    // scope.
    naming.value?.let { (title, initial, onSave) -> GedNameDialog(title, initial, { naming.value = null }) { n -> scope.launch { onSave(n) } } }
    sharing.value?.let { t -> GedShareSheet(t.fileUuids, t.folderIds, t.title) { sharing.value = null } }
    versionsOf.value?.let { f ->
        GedVersionsSheet(repo, f, can.replace == true, can.versionsRestore == true, onDismiss = { versionsOf.value = null }, onChanged = {
            scope.launch { gedBrowserLoad(repo, lc, folderId, store, data, loading, error, query, type, filePages, restricted) }
        })
    }
    usageOf.value?.let { f -> GedUsageSheet(repo, f) { usageOf.value = null } }
    sharingFolder.value?.let { folder ->
        GedFolderShareDialog(repo, folder, onDismiss = { sharingFolder.value = null }) { ids ->
            scope.launch {
                // Saving sends the checked ids as the folder's sharedWith through updateFolder,
                // then reloads and shows "Dossier partagé".
                gedBrowserPerform(store, repo, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, "Dossier partagé") {
                    repo!!.updateFolder(folder.id, sharedWith = ids)
                }
            }
        }
    }
    // The annotate sheet is shown only while a repository exists, and a save runs
    // annotateGedBrowse.
    annotating.value?.let { f ->
        repo?.let { r ->
            GedAnnotateSheet(r, f, onDismiss = { annotating.value = null }, onSaved = {
                scope.launch { annotateGedBrowse(r, lc, folderId, store, data, loading, error, query, type, filePages, restricted, scope, snackbar) }
            })
        }
    }
}

/** Ligne d'action d'une feuille : icône et libellé. */
@Composable
internal fun GedSheetRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    // The whole row is the click target, with vertical padding that enlarges it.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = KrmTheme.Gray.g700)
        Text(label, style = KrmTheme.bodyFont)
    }
}

/** Saisie d'un nom (création ou renommage) ; un nom vide n'est pas validé. */
@Composable
internal fun GedNameDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text resets whenever initial changes, so when the dialog is reused for another item it
    // starts from that item's name.
    val name = remember(initial) { mutableStateOf(initial) }
    // Save is disabled for blank text. On save the dialog closes first, then onSave gets the
    // trimmed name, so "  Rapport " is saved as "Rapport".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { KrmTextField("Nom", name.value, { name.value = it }) },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = { onDismiss(); onSave(name.value.trim()) }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/** Choix d'un dossier de destination dans l'arborescence (ou la racine). */
@Composable
internal fun GedFolderPickerSheet(repo: GedRepository?, title: String, onPick: suspend (Long?) -> Unit, onDismiss: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // busy is shared with the row clicks and blocks further picks while one is running.
    val busy = remember { mutableStateOf(false) }
    val folders = remember { mutableStateOf<List<Pair<GedFolder, Int>>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repo) {
        val r = repo ?: return@LaunchedEffect
        try {
            // Depth-first flattening pairs each folder with its depth. Folder A with child B,
            // followed by C, gives (A,0), (B,1), (C,0).
            fun flat(list: List<GedFolder>, depth: Int): List<Pair<GedFolder, Int>> =
                list.flatMap { listOf(it to depth) + flat(it.children.orEmpty(), depth + 1) }
            // The tree is fetched once for each repository value.
            folders.value = flat(r.tree(), 0)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Text(title, style = KrmTheme.headingFont, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        error.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont, modifier = Modifier.padding(horizontal = 20.dp)) }
        LazyColumn(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // The root choice is listed first and can be picked before the tree has loaded.
            item { GedFolderPickerRootItem(scope, onPick, onDismiss, busy)(this) }
            val list = folders.value
            // The spinner shows only while the tree has neither loaded nor failed.
            if (list == null && error.value == null) item { KrmLoading() }
            // Rows are keyed by folder id and indented by depth: 20 dp plus 16 dp per level, so
            // depth 2 starts at 52 dp.
            items(list.orEmpty(), key = { it.first.id }) { (f, depth) ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !busy.value, onClick = GedFolderPickerFolderClick(f, scope, onPick, onDismiss, busy))
                        .padding(start = 20.dp + (depth * 16).dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.DriveFileMove, null, tint = KrmTheme.warning)
                    Text(f.displayName, style = KrmTheme.bodyFont)
                }
            }
        }
    }
}

/** Lance le choix [id] (null : racine), puis ferme la feuille ; ignoré pendant un choix. */
internal fun gedFolderPickerSheetPick(
    scope: kotlinx.coroutines.CoroutineScope, onPick: suspend (Long?) -> Unit, onDismiss: () -> Unit,
    busy: MutableState<Boolean>, id: Long?,
) {
    // A pick is ignored while a previous one is running, and the sheet is dismissed only after
    // onPick returns.
    if (busy.value) return
    scope.launch {
        busy.value = true
        onPick(id)
        busy.value = false
        onDismiss()
    }
}

/** Corbeille GED : restauration ou suppression définitive des fichiers. */
@Composable
fun GedTrashScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { GedRepository(it) } }
    val error = remember { mutableStateOf<String?>(null) }
    val files = remember { mutableStateOf<List<GedFile>>(emptyList()) }
    val confirmForce = remember { mutableStateOf<GedFile?>(null) }
    val loading = remember { mutableStateOf(true) }
    // The trash list is loaded once for each repository value, and loading is cleared after
    // success or failure.
    LaunchedEffect(repo) {
        val r = repo ?: return@LaunchedEffect
        try { files.value = r.trash() } catch (e: Exception) { error.value = store.errorText(e) }
        loading.value = false
    }
    KrmScaffold("Corbeille", onBack = { nav.popBackStack() }) { padding ->
        GedTrashScreenContent(repo, scope, store, error, files, confirmForce, loading)(padding)
    }
    // Permanent deletion asks for confirmation first. GedTrashForceButton is handed the file and
    // the states it updates.
    confirmForce.value?.let { f ->
        AlertDialog(
            onDismissRequest = { confirmForce.value = null },
            title = { Text("Supprimer définitivement ?") },
            text = { Text("« ${f.displayName} » sera supprimé sans retour possible.", style = KrmTheme.bodyFont) },
            confirmButton = { GedTrashForceButton(scope, repo, f, store, confirmForce, files, error)() },
            dismissButton = { TextButton(onClick = { confirmForce.value = null }) { Text("Annuler") } },
        )
    }
}

/** Ligne de corbeille : vignette, nom, date de suppression, restaurer et supprimer. */
@Composable
internal fun GedTrashRow(file: GedFile, restoreEnabled: Boolean, onRestore: () -> Unit, onForceDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GedThumb(file, null, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f)) {
            Text(file.displayName, style = KrmTheme.bodyFont, maxLines = 1)
            // The deletion date is shown as received, without formatting.
            file.deletedAt?.let { Text("Supprimé le $it", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
        }
        // The caller can disable restore, but permanent delete is always enabled.
        IconButton(onClick = onRestore, enabled = restoreEnabled) { Icon(Icons.Filled.RestoreFromTrash, "Restaurer") }
        IconButton(onClick = onForceDelete) { Icon(Icons.Filled.Delete, "Supprimer définitivement", tint = KrmTheme.danger) }
    }
}

/** Partage d'un dossier avec des collègues : recherche d'utilisateurs, cases à cocher, enregistrement. */
@Composable
internal fun GedFolderShareDialog(repo: GedRepository?, folder: GedFolder, onDismiss: () -> Unit, onSave: (List<Long>) -> Unit) {
    val store = LocalAuthStore.current
    val query = remember { mutableStateOf("") }
    val users = remember { mutableStateOf<List<GedUser>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The initial checks come from the folder's current sharedWith ids and are kept while the
    // folder id stays the same.
    val selected = remember(folder.id) { mutableStateListOf<Long>().apply { addAll(folder.sharedWith.orEmpty().map { it.id }) } }
    LaunchedEffect(repo, query.value) {
        val r = repo ?: return@LaunchedEffect
        // A non-empty search waits 300 ms first. Typing restarts the effect and cancels that wait,
        // so only text left unchanged for 300 ms is sent, while an empty query is fetched at once.
        if (query.value.isNotEmpty()) kotlinx.coroutines.delay(300)
        // Cancellation is rethrown, so a superseded search leaves no error text.
        try { users.value = r.users(query.value) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = store.errorText(e) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Partager « ${folder.displayName} »") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                KrmTextField("Rechercher un collègue", query.value, { query.value = it })
                error.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
                LazyColumn(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    items(users.value, key = { it.id }) { u ->
                        val on = u.id in selected
                        // The whole row toggles the user id. The checkbox has no handler of its
                        // own and only reflects the state.
                        Row(
                            Modifier.fillMaxWidth().clickable { if (on) selected.remove(u.id) else selected.add(u.id) }.padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            androidx.compose.material3.Checkbox(checked = on, onCheckedChange = null)
                            Column {
                                // The label falls back from name to email, then to a generic
                                // "Utilisateur".
                                Text(u.name ?: u.email ?: "Utilisateur", style = KrmTheme.bodyFont)
                                u.email?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onSave(selected.toList()) }) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
