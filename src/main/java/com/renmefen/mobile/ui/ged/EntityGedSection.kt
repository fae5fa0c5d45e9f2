/*
 * Shows the documents held in a business entity's GED folder and lets the user view, share and add
 * to them. A browse of the root folder fills `browse`, which drives the subtitle counts, a preview
 * of at most four files and the choice between the empty state and the folder actions. The camera,
 * gallery and file pickers each turn their result into a `PendingUpload` and pass it to the local
 * `upload`. When no root folder id exists yet, `upload` asks the server to create one and stores
 * it in `root`, and that reloads the listing. Viewing, sharing and the full-screen panel are
 * driven by state fields that the rows set and the dialogs clear.
 */
package com.renmefen.mobile.ui.ged

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import kotlinx.coroutines.launch

/** Demande au serveur le dossier GED de l'entité (créé si besoin) et renvoie son id. */
suspend fun GedRepository.ensureEntityFolder(type: String, uuid: String): Long? =
    ApiClient.call<EnsureFolderResult>(
        session,
        EnsureFolderResult::class.java,
        "POST",
        "api/v1/mobile/media/folders/ensure",
        emptyMap(),
        mapOf("type" to type, "uuid" to uuid),
    ).resolved

/**
 * Section "Documents" d'une entité métier : aperçu des fichiers de son dossier GED,
 * ouverture du panneau plein écran, partage du dossier et dépôt caméra / galerie / fichier.
 *
 * L'aperçu inline est limité à 4 documents ; le panneau plein écran donne accès au reste.
 * Sans dossier racine, le premier dépôt fait résoudre le dossier par le serveur.
 */
@Composable
fun EntityGedSection(
    type: String,
    uuid: String,
    rootFolderId: Long?,
    entityName: String?,
    title: String = "Documents",
    onChanged: () -> Unit = {},
) {
    val auth = LocalAuthStore.current
    // Without the `media.view` right the section renders nothing at all, not even the panel or the
    // dialogs below.
    if (!auth.can("media.view")) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary

    // Rebuilt whenever the session changes; null without a session, in which case `refresh` and
    // `upload` return at once.
    val repo = remember(auth.session) { auth.session?.let { GedRepository(it) } }

    // Dossier racine de la section : celui de l'entité, résolu au premier dépôt s'il manque.
    var root by remember(rootFolderId) { mutableStateOf(rootFolderId) }
    // Keyed on `root`, so any new root id (from the caller or from a first upload) clears the
    // listing to null until `refresh` fills it again.
    var browse by remember(root) { mutableStateOf<GedBrowse?>(null) }
    // Set only when the folder-ensure route is missing on the server; it then hides the upload
    // button through `canUpload` and changes the empty-state text.
    var ensureMissing by remember { mutableStateOf(false) }

    // Guards against a second upload starting while one is in flight and drives the button label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var panel by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf<GedFile?>(null) }
    var sharing by remember { mutableStateOf<GedShareTarget?>(null) }

    // Keeps the previous listing on any failure, since the exception is dropped and `browse` is
    // only assigned on success.
    suspend fun refresh() {
        val repository = repo ?: return
        val id = root ?: return
        runCatching { repository.browse(id) }.getOrNull()?.let { browse = it }
    }

    // Charge le contenu du dossier racine.
    LaunchedEffect(repo, root) { refresh() }

    // Concrétise un dépôt : résout le dossier racine si besoin, importe les fichiers, rafraîchit.
    fun upload(files: List<PendingUpload>) {
        val repository = repo ?: return
        // Ignores empty lists and calls made while an upload is already running.
        if (files.isEmpty() || busy) return
        scope.launch {
            busy = true; error = null
            try {
                // Uses the known root first; otherwise the server resolves the entity folder and
                // the id is stored in `root`, which resets `browse` and re-runs the load effect.
                // Example: root null, server returns 42, files go to folder 42.
                val target = root ?: repository.ensureEntityFolder(type, uuid)?.also { root = it }
                    ?: throw ApiException("EMPTY", "Le serveur n'a pas renvoyé de dossier GED.")
                repository.upload(files, target)
                refresh()
                onChanged()
            } catch (e: Exception) {
                // `root` still being null means the failure came from resolving the folder, not
                // from the upload itself, so only that case marks the route as missing.
                if (e is ApiException && e.isRouteMissing && root == null) {
                    // Route absente côté serveur : le dépôt reste indisponible.
                    ensureMissing = true
                    error = "Le dépôt n'est pas encore disponible sur ce serveur."
                } else {
                    // Every other failure is shown through the auth store's error text and leaves
                    // `root` as it was.
                    error = auth.errorText(e)
                }
            }
            // Runs after both the success and the failure path, so the button becomes usable
            // again.
            busy = false
        }
    }

    // Caméra : fichier cible créé dans le cache, importé comme tout autre fichier.
    var cameraFile by rememberSaveable { mutableStateOf<File?>(null) }
    // `cameraFile` is saveable so the target path outlives a recreation of the activity while the
    // camera app is in front.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile
        if (ok && f != null) {
            // The bytes are read into memory before the temporary file is deleted, so the upload
            // no longer depends on the cache file; the MIME type is always `image/jpeg`.
            scope.launch { upload(listOf(PendingUpload(f.name, f.readBytes().also { f.delete() }, "image/jpeg"))) }
        } else {
            // The capture was cancelled or failed, so the empty temporary file is removed. The
            // file is deleted after a successful capture once its bytes are read.
            f?.delete()
        }
    }
    fun launchCamera() {
        // The `camera` subfolder of the app cache must be exposed by the FileProvider
        // configuration, otherwise `getUriForFile` throws.
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File.createTempFile("ged_", ".jpg", dir)
        // Stored before launching so the result callback can find the file that was handed to the
        // camera.
        cameraFile = file
        camera.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file))
    }
    // Galerie : URI sélectionnée → dépôt.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // A URI that cannot be read shows an error instead of uploading; `upload` returns
                // Unit, so the fallback only runs when the conversion gives null.
                uriToPendingUpload(context, uri)?.let { upload(listOf(it)) }
                    ?: run { error = "Impossible de lire le fichier sélectionné." }
            }
        }
    }
    // Fichier : sélecteur système → dépôt.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                // Same conversion and error handling as the gallery path.
                uriToPendingUpload(context, uri)?.let { upload(listOf(it)) }
                    ?: run { error = "Impossible de lire le fichier sélectionné." }
            }
        }
    }

    val folders = browse?.folders.orEmpty()
    val files = browse?.files.orEmpty()
    // With no root, upload stays offered unless the route was found missing; with a root, it is
    // hidden only when the server explicitly reports `upload` as false, so a null listing or null
    // rights still show it.
    val canUpload = if (root == null) !ensureMissing else (browse?.can?.upload != false)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel(
            title,
            Modifier.padding(horizontal = 0.dp),
            subtitle = if (root != null && browse != null) {
                // Example: 2 folders and a `meta.total` of 12 give "2 dossier(s) · 12 fichier(s)";
                // with no folders only the file count remains, and `files.size` is used when the
                // total is absent.
                listOfNotNull(
                    if (folders.isNotEmpty()) "${folders.size} dossier(s)" else null,
                    "${browse?.meta?.total ?: files.size} fichier(s)",
                ).joinToString(" · ")
            } else null,
        )
        KrmCard(Modifier, 0.dp) {
            // The error banner sits at the top of the card and stays until the next upload clears
            // it.
            error?.let { KrmErrorBanner(it, Modifier.padding(10.dp)) }

            if (root == null) {
                // Pas encore de dossier : état vide.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Filled.FolderOff, null, Modifier.size(22.dp), KrmTheme.Gray.g300)
                    Column(Modifier.weight(1f)) {
                        Text("Aucun document", color = KrmTheme.Gray.g700, style = KrmTheme.font(14, FontWeight.SemiBold))
                        Text(
                            if (ensureMissing) "Le dépôt depuis l'application n'est pas encore disponible sur ce serveur."
                            else "Déposez une photo ou un fichier : le dossier sera créé.",
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                        )
                    }
                }
            } else {
                // Shown only once a listing has loaded, so nothing appears here while the first
                // browse is pending.
                if (browse != null && files.isEmpty() && folders.isEmpty()) {
                    Text(
                        "Aucun document pour l'instant.",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont,
                    )
                }
                // Aperçu inline borné ; le reste = panneau plein écran.
                files.take(4).forEachIndexed { i, file ->
                    FileRow(
                        file,
                        repo,
                        false,
                        false,
                        { viewing = file },
                        { sharing = GedShareTarget(fileUuids = listOf(file.uuid), title = file.displayName) },
                    )
                    // Puts a divider only between shown rows. Example: 6 files show 4 rows, with
                    // dividers after rows 0, 1 and 2 but not after the last one.
                    if (i < minOf(files.size, 4) - 1) KrmDivider(indent = 60.dp)
                }
                KrmDivider()
                // Opens the full-screen panel; closing it re-reads the root folder so changes made
                // there show up here.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { panel = true }.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.Folder, null, Modifier.size(18.dp), primary)
                    Text("Ouvrir les documents", Modifier.weight(1f), color = primary, style = KrmTheme.font(14, FontWeight.SemiBold))
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), primary)
                }
                KrmDivider()
                // Shares the whole root folder, titled with the entity name or, failing that, the
                // section title.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { root?.let { sharing = GedShareTarget(folderIds = listOf(it), title = entityName ?: title) } }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.Share, null, Modifier.size(18.dp), primary)
                    Text("Partager le dossier (lien ou e-mail)", Modifier.weight(1f), color = primary, style = KrmTheme.font(14, FontWeight.SemiBold))
                }
            }

            if (canUpload) {
                KrmDivider()
                Box(Modifier.padding(12.dp), contentAlignment = Alignment.TopStart) {
                    // Disabled while busy, which also keeps the menu from opening during an
                    // upload.
                    KrmSecondaryButton(
                        if (busy) "Envoi…" else "Déposer",
                        icon = Icons.Filled.Upload,
                        enabled = !busy,
                        onClick = { menu = true },
                    )
                    // Each item closes the menu before starting its picker.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = KrmTheme.cardBackground) {
                        DropdownMenuItem(
                            text = { Text("Prendre une photo", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) },
                            leadingIcon = { Icon(Icons.Filled.PhotoCamera, null, Modifier.size(18.dp), primary) },
                            onClick = { menu = false; launchCamera() })
                        DropdownMenuItem(
                            text = { Text("Choisir dans la galerie", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) },
                            leadingIcon = { Icon(Icons.Filled.Photo, null, Modifier.size(18.dp), primary) },
                            onClick = { menu = false; gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
                        DropdownMenuItem(
                            text = { Text("Choisir un fichier", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) },
                            leadingIcon = { Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp), primary) },
                            onClick = { menu = false; filePicker.launch("*/*") })
                    }
                }
            }
        }
    }

    // Panneau plein écran
    GedSidePanel(
        open = panel,
        onDismiss = {
            panel = false
            scope.launch { refresh() } // relit le dossier racine à la fermeture
        },
        title = title,
        subtitle = entityName,
        rootFolderId = root,
        rootName = entityName,
    )

    // The viewer receives every file of the root listing, not only the four previewed ones.
    viewing?.let { file ->
        GedViewerDialog(file = file, files = files, onDismiss = { viewing = null })
    }

    // Sheet for either a single file or the root folder, depending on which row set `sharing`;
    // dismissing it clears the target.
    sharing?.let { t ->
        GedShareSheet(fileUuids = t.fileUuids, folderIds = t.folderIds, targetName = t.title, onDismiss = { sharing = null })
    }
}
