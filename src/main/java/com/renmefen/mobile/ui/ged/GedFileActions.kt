/*
 * Adds GedRepository calls against the mobile media API (copy, version history, version upload and
 * restore, rotation, tag lookup, share-link edit, usage lookup) and three Compose screens built on
 * some of them. Every call passes the repository's session to ApiClient.call or ApiClient.upload,
 * and list endpoints unwrap an items field that falls back to an empty list. gedActionError turns
 * failures into user-facing text: it handles a missing route and three business codes itself and
 * passes anything else to a caller-supplied fallback. GedVersionsSheet and GedUsageSheet load
 * their data whenever the file uuid changes and show errors in a banner. GedShareLinkEditDialog
 * only builds a field map and hands it to its caller's save function.
 */
package com.renmefen.mobile.ui.ged

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.data.WireDates
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.squareup.moshi.Types
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Préfixe des routes GED API v1 mobile. */
private const val MEDIA = "api/v1/mobile/media"

// ── Repository · copie, versions, tags, partage, usages ──

/** Copie du fichier (dossier cible facultatif). */
suspend fun GedRepository.copy(uuid: String, folderId: Long?): GedFile =
    ApiClient.call(
        session, GedFile::class.java, "POST", "$MEDIA/$uuid/copy", emptyMap(),
        folderId?.let { mapOf("folder_id" to it) } ?: emptyMap<String, Any?>(),
    )

/** Historique des versions. */
suspend fun GedRepository.versions(uuid: String): GedVersions =
    ApiClient.call(session, GedVersions::class.java, "GET", "$MEDIA/$uuid/versions", emptyMap(), null)

/** Dépôt d'une nouvelle version (multipart champ `file`). */
suspend fun GedRepository.uploadVersion(
    uuid: String,
    file: PendingUpload,
    note: String?,
): GedFile = ApiClient.upload(
    session, GedFile::class.java, "$MEDIA/$uuid/versions",
    listOf(UploadFile("file", file.name, file.bytes, file.mime)),
    buildMap {
        // A blank note is left out of the form fields entirely rather than sent as an empty
        // string, so whitespace-only input behaves like no note.
        note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
    },
)

/** Restauration d'une version. */
suspend fun GedRepository.restoreVersion(uuid: String, versionId: Long): GedFile =
    ApiClient.call(session, GedFile::class.java, "POST", "$MEDIA/$uuid/versions/$versionId/restore", emptyMap(), null)

/** Rotation d'une image. */
suspend fun GedRepository.rotate(uuid: String, degrees: Int): GedFile =
    ApiClient.call(
        session, GedFile::class.java, "POST", "$MEDIA/$uuid/rotate", emptyMap(),
        mapOf("degrees" to degrees),
    )

/** Autocomplétion des étiquettes du tenant (`q` facultatif). */
suspend fun GedRepository.tags(q: String): List<GedTag> =
    (
        ApiClient.call(
            session, GedTagList::class.java, "GET", "$MEDIA/tags",
            if (q.isBlank()) emptyMap() else mapOf("q" to q),
            null,
        ) as GedTagList
    ).items ?: emptyList()

/** Édition d'un lien de partage (libellé / échéance / quota). */
suspend fun GedRepository.updateShareLink(
    id: Long,
    fields: Map<String, Any?>,
): GedShareLink {
    // Les valeurs nulles sont envoyées telles quelles pour effacer le champ.
    val json = ApiClient.moshi
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        .serializeNulls()
        .toJson(fields)
    // The JSON is passed as a ready-made RequestBody instead of a map, so the serializeNulls
    // output is what gets sent. For example, fields {label=null, max_downloads=0} go out as
    // {"label":null,"max_downloads":0}.
    return ApiClient.call(
        session, GedShareLink::class.java, "PATCH", "$MEDIA/share/links/$id", emptyMap(),
        json.toRequestBody("application/json; charset=utf-8".toMediaType()),
    )
}

/** Rattachements du fichier. */
suspend fun GedRepository.usage(uuid: String): List<GedUsage> =
    (
        ApiClient.call(session, GedUsages::class.java, "GET", "$MEDIA/$uuid/usage", emptyMap(), null) as GedUsages
    ).items ?: emptyList()

/**
 * Message lisible pour les erreurs propres à ces actions (route absente,
 * codes métier) ; sinon [fallback].
 */
fun gedActionError(
    e: Throwable,
    fallback: (Throwable) -> String,
): String = when {
    // The branches are tested in order, so a missing route wins over any business code. Only
    // ApiException is inspected; every other throwable goes straight to fallback.
    e is ApiException && e.isRouteMissing ->
        "Cette action n'est pas encore disponible sur votre serveur KRM."
    e is ApiException && e.code == "PROTECTED" ->
        "Ce PDF est lié à un document : il ne peut pas être remplacé."
    e is ApiException && e.code == "NOT_AN_IMAGE" ->
        "Seule une image peut être pivotée."
    e is ApiException && e.code == "ROTATE_FAILED" ->
        "Ce format d'image ne peut pas être pivoté."
    else -> fallback(e)
}

// ── Historique des versions + remplacement + restauration ──

/** Historique versionné : dépôt, comparaison, restauration. */
@Composable
fun GedVersionsSheet(
    repo: GedRepository?,
    file: GedFile,
    canReplace: Boolean,
    canRestore: Boolean,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on file.uuid, so opening another file resets the list to null and shows the spinner.
    // error, busy and note are not keyed and carry over across a file change.
    var data by remember(file.uuid) { mutableStateOf<GedVersions?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    // A non-null value shows the restore confirmation dialog below, and clearing it hides the
    // dialog; comparing drives the compare sheet the same way.
    var confirmRestore by remember { mutableStateOf<GedVersion?>(null) }
    var comparing by remember { mutableStateOf<List<GedCompareSource>?>(null) }

    // Does nothing when repo is null. On failure it keeps any list already loaded, and falls back
    // to an empty GedVersions only on the first load, so the spinner gives way to the
    // empty-history text. A successful load never clears error.
    suspend fun load() {
        val r = repo ?: return
        try {
            data = r.versions(file.uuid)
        } catch (e: Exception) {
            error = gedActionError(e) { store.errorText(it) }
            if (data == null) data = GedVersions()
        }
    }

    // Reruns whenever file.uuid changes, and a switch to another file cancels any load still in
    // flight.
    LaunchedEffect(file.uuid) { load() }

    // GetContent yields null when the picker is cancelled. A null uri or a null repo makes the
    // result a no-op.
    val pickNewVersion = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val r = repo
        if (uri != null && r != null) scope.launch {
            // The chosen content is read off the main thread. If it can't be read (null), the
            // result is dropped without an error and busy is never set.
            val picked = withContext(Dispatchers.IO) { uriToPendingUpload(ctx, uri) }
            if (picked != null) {
                // busy is raised only after the file has been read, so the progress bar covers the
                // network upload alone.
                busy = true; error = null
                try {
                    val noteOrNull = note.takeIf { it.isNotBlank() }
                    r.uploadVersion(file.uuid, picked, noteOrNull)
                    // The note is cleared only after a successful upload, so a failed attempt
                    // keeps the user's text for a retry.
                    note = ""
                    // The parent is told about the change first, then the history reloads. load
                    // reports its own errors, so a reload failure does not undo the successful
                    // upload.
                    onChanged()
                    load()
                } catch (e: Exception) {
                    error = gedActionError(e) { store.errorText(it) }
                } finally {
                    // busy is reset in finally so the button re-enables whether the upload
                    // succeeded or failed.
                    busy = false
                }
            }
        }
    }

    // Dismissal requests are ignored while an upload or restore is running.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
        // The column is capped at 85% of the screen height; the LazyColumn below uses weight(1f)
        // to take whatever height the header and controls leave.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Versions — ${file.displayName}",
                style = KrmTheme.headingFont, color = KrmTheme.Gray.g900,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            error?.let { KrmErrorBanner(it) }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Without replace permission, the note field and the upload button are both hidden,
            // not just disabled.
            if (canReplace) {
                KrmTextField(
                    label = null,
                    value = note,
                    onValueChange = { note = it },
                    placeholder = "Note de la nouvelle version (facultative)",
                )
                KrmSecondaryButton(
                    text = "Déposer une nouvelle version",
                    icon = Icons.Filled.Upload,
                    enabled = !busy,
                    onClick = { pickNewVersion.launch("*/*") },
                )
            }
            // Copying the delegated state into a local val lets the null check smart-cast for the
            // branch below.
            val current = data
            if (current == null) {
                KrmLoading()
            } else {
                current.currentVersion?.let {
                    Text(
                        text = "Version actuelle : $it",
                        style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                    )
                }
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // A null items list is treated like an empty one and shows the no-history
                    // text.
                    val items = current.items ?: emptyList()
                    if (items.isEmpty()) {
                        item {
                            Text(
                                text = "Aucun historique de version.",
                                style = KrmTheme.bodyFont, color = KrmTheme.Gray.g500,
                                modifier = Modifier.padding(vertical = 10.dp),
                            )
                        }
                    }
                    // Rows are keyed by version id, so each row keeps its identity when the list
                    // reloads after an upload or restore.
                    items(items, key = { it.id }) { item ->
                        VersionRow(item = item, store = store) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Stores the sources built from this file and version, which opens
                                // GedCompareSheet further down.
                                IconButton(onClick = { comparing = versionSources(file, item) }) {
                                    Icon(Icons.Filled.Compare, contentDescription = "Comparer")
                                }
                                // The restore action is hidden entirely without restore
                                // permission; compare stays available.
                                if (canRestore) {
                                    IconButton(onClick = { confirmRestore = item }) {
                                        Icon(Icons.Filled.Restore, contentDescription = "Restaurer")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the version sheet's content. Closing it resets comparing to null, which
    // removes it.
    comparing?.let { sources -> GedCompareSheet(repo, sources) { comparing = null } }

    confirmRestore?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmRestore = null },
            title = { Text("Restaurer la version ${item.versionNumber ?: ""} ?") },
            text = {
                Text("Le contenu courant devient une nouvelle version (rien n'est perdu), puis la version choisie redevient actuelle.")
            },
            confirmButton = {
                TextButton(onClick = {
                    val target = item
                    confirmRestore = null
                    val r = repo
                    if (r != null) scope.launch {
                        // The dialog is closed before the request starts (the version is held in
                        // target), so progress shows in the sheet's bar. Error handling and the
                        // onChanged-then-load order follow the upload path.
                        busy = true; error = null
                        try {
                            r.restoreVersion(file.uuid, target.id)
                            onChanged()
                            load()
                        } catch (e: Exception) {
                            error = gedActionError(e) { store.errorText(it) }
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("Restaurer") }
            },
            dismissButton = { TextButton(onClick = { confirmRestore = null }) { Text("Annuler") } },
        )
    }
}

// ── Rattachements (usage) ──

/** Rattachements du fichier ; une liste vide signifie qu'il n'est utilisé nulle part. */
@Composable
fun GedUsageSheet(
    repo: GedRepository?,
    file: GedFile,
    onDismiss: () -> Unit,
) {
    val store = LocalAuthStore.current
    // Both states are keyed on file.uuid, so another file starts from the spinner with no leftover
    // error.
    var items by remember(file.uuid) { mutableStateOf<List<GedUsage>?>(null) }
    var error by remember(file.uuid) { mutableStateOf<String?>(null) }
    LaunchedEffect(file.uuid) {
        // With no repo, items stays null and the sheet keeps showing the spinner.
        val r = repo ?: return@LaunchedEffect
        try {
            items = r.usage(file.uuid)
        } catch (e: Exception) {
            error = gedActionError(e) { store.errorText(it) }
            // Setting an empty list on failure stops the spinner. Because error is then non-null,
            // the "attached to nothing" text below is suppressed and only the banner shows.
            items = emptyList()
        }
    }
    // Unlike the versions sheet, this sheet starts no write, so dismissal is never blocked.
    KrmModalBottomSheet(onDismissRequest = onDismiss, containerColor = KrmTheme.cardBackground) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Utilisations — ${file.displayName}",
                style = KrmTheme.headingFont, color = KrmTheme.Gray.g900,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            error?.let { KrmErrorBanner(it) }
            val list = items
            // Branch order matters: null means still loading; empty means attached nowhere, but
            // only if no error occurred; anything else lists the entries.
            when {
                list == null -> KrmLoading()
                list.isEmpty() && error == null -> Text(
                    text = "Ce fichier n'est rattaché à rien : il peut être déplacé ou supprimé sans effet ailleurs.",
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                )
                else -> list.forEach { u ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(
                            Icons.Filled.Link, contentDescription = null,
                            tint = KrmTheme.Gray.g500, modifier = Modifier.size(18.dp),
                        )
                        // Falls back from label to type to a dash, so an entry with neither still
                        // renders a row.
                        Text(
                            text = u.label ?: u.type ?: "—",
                            style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900,
                        )
                    }
                }
            }
        }
    }
}

// ── Édition du lien externe ──

/**
 * Édition libellé / échéance / quota d'un lien. [onSave] renvoie une
 * erreur lisible ("" si succès).
 */
@Composable
fun GedShareLinkEditDialog(
    link: GedShareLink,
    onDismiss: () -> Unit,
    onSave: suspend (Map<String, Any?>) -> String,
) {
    val scope = rememberCoroutineScope()
    // These states are remembered without keys, so link's values are read only on the first
    // composition of the dialog.
    var label by remember { mutableStateOf(link.label.orEmpty()) }
    // "keep" = inchangée · "never" = retirer · reste = N jours depuis aujourd'hui
    var expiry by remember { mutableStateOf("keep") }
    // A stored limit of 0 or less shows as an empty field, meaning unlimited; on save an empty
    // field is sent back as 0.
    var max by remember { mutableStateOf(link.maxDownloads?.takeIf { it > 0 }?.toString() ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Modifier le lien") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                error?.let { KrmErrorBanner(it) }
                // The label is capped at 255 characters as it is typed. On save it is trimmed, and
                // a blank label is sent as null.
                KrmTextField(
                    label = "Libellé",
                    value = label,
                    onValueChange = { label = it.take(255) },
                )
                Text(text = "Échéance", style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The day chips carry their day count as a string ("7", "30", "90"), which the
                    // save handler converts with toLong.
                    listOf(
                        "keep" to "Inchangée",
                        "never" to "Aucune",
                        "7" to "7 j",
                        "30" to "30 j",
                        "90" to "90 j",
                    ).forEach { (value, text) ->
                        KrmSoftChip(label = text, selected = expiry == value, onClick = { expiry = value })
                    }
                }
                // Only digits survive and at most 6 of them, so the value always fits in an Int:
                // "12a3" becomes "123", "9999999" becomes "999999". An empty field makes
                // toIntOrNull return null, which is sent as max_downloads 0.
                KrmTextField(
                    label = "Téléchargements max (vide = illimité)",
                    value = max,
                    onValueChange = { v -> max = v.filter { it.isDigit() }.take(6) },
                    keyboardType = KeyboardType.Number,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val fields = mutableMapOf<String, Any?>(
                        "label" to label.trim().ifBlank { null },
                        "max_downloads" to (max.toIntOrNull() ?: 0),
                    )
                    when (expiry) {
                        "keep" -> {} // inchangée
                        "never" -> fields["expires_at"] = null
                        else -> { // N jours depuis aujourd'hui
                            // Only the chip values reach this branch, so toLong cannot fail.
                            // Picking "30" sets expires_at to the end of the day 30 days after
                            // today. "keep" leaves the key out of the map, while "never" sends it
                            // as an explicit null.
                            val day = LocalDate.now().plusDays(expiry.toLong())
                            fields["expires_at"] = WireDates.endOfDayIso(day)
                        }
                    }
                    scope.launch {
                        // busy disables both buttons and blocks dismissal for the whole save.
                        busy = true; error = null
                        // By contract onSave returns "" on success. The dialog never closes
                        // itself; on success the caller has to dismiss it.
                        val msg = onSave(fields)
                        busy = false
                        // A non-blank message stays in the banner and the dialog stays open, so
                        // the user can correct the fields and save again.
                        if (msg.isNotBlank()) error = msg
                    }
                },
            ) { Text(if (busy) "Enregistrement…" else "Enregistrer") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Annuler") } },
    )
}
