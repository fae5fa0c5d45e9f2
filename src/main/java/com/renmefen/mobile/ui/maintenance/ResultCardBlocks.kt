/*
 * Blocs de la carte de résultat (ResultCard) : conformité binaire, champs du point, valeurs saisies,
 * documents joints, photos et vidéos, et l'ouverture d'un média authentifié dans une autre app.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.KrmIcons
import com.renmefen.mobile.ui.ged.openWithIntent
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Valeur mesurée pour la saisie : « 12.50 » → « 12.5 », « 7.0 » → « 7 » (point décimal, relu par toDoubleOrNull). */
internal fun fmtDecimal(raw: String): String =
    raw.toDoubleOrNull()?.let { v -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString() } ?: raw

/** Documents joints aux champs du point (médias rattachés à un champ « fichier »). */
internal val InspectionResultDto.documents: List<InspectionPhotoDto>
    get() = photos.orEmpty().filter { it.fieldName != null }

/** Média à ouvrir : son adresse sur le serveur, son type et le nom de sa copie locale. */
internal class Media(val url: String, val mimeType: String?, val cacheName: String) {
    companion object {
        /** Document d'un champ désigné par son chemin de stockage ; le type vient de l'extension. */
        fun documentFromStoragePath(path: String): Media {
            val name = path.substringAfterLast('/')
            val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            return Media(path, mime, name.ifBlank { "document" })
        }

        /** Photo, vidéo ou document du résultat (URL de consultation, à défaut de téléchargement). */
        fun of(photo: InspectionPhotoDto): Media? = (photo.inlineUrl ?: photo.downloadUrl)?.let { url ->
            Media(url, photo.mimeType, "view_${photo.mediaUuid ?: photo.id}.${mediaExt(photo.mimeType ?: "")}")
        }
    }
}

/**
 * Télécharge [media] (session de [authStore]) dans le cache puis l'ouvre dans une autre app. [opening]
 * garde l'URL en cours : un second média n'est pas ouvert tant que le premier ne l'est pas.
 */
internal fun openAuthenticatedMedia(
    context: Context,
    authStore: AuthStore,
    scope: CoroutineScope,
    opening: MutableState<String?>,
    repo: MaintenanceRepository?,
    snackbar: SnackbarHostState,
    media: Media?,
) {
    if (repo == null || media == null || opening.value != null || authStore.session == null) return
    opening.value = media.url
    scope.launch {
        try {
            val dest = File(File(context.cacheDir, "inspections").apply { mkdirs() }, media.cacheName)
            if (!dest.exists() || dest.length() == 0L) repo.downloadMediaTo(media.url, dest)
            if (!context.openWithIntent(dest, media.mimeType)) snackbar.showSnackbar("Aucune application ne peut lire ce média.")
        } catch (e: Exception) {
            snackbar.showSnackbar(authStore.errorText(e))
        }
        opening.value = null
    }
}

/** Point à cocher : conforme ou non conforme, enregistré au choix. */
@Composable
internal fun BinaryConformityBlock(afterStatus: String?, onAfterChange: (String) -> Unit, readOnly: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        STATUS_OPTIONS.take(2).forEach { (s, label) ->
            FieldChoiceChip(label, afterStatus == s, Modifier.weight(1f)) { if (!readOnly && afterStatus != s) onAfterChange(s) }
        }
    }
}

/** Saisie des champs déclarés par le point ; « Enregistrer » envoie toutes les valeurs, « fichier » ouvre le sélecteur. */
@Composable
internal fun PlanFieldsInput(
    fields: List<CheckpointFieldDto>,
    values: Map<String, String>?,
    dirty: Boolean,
    saving: Boolean,
    primary: Color,
    onSave: (Map<String, String>) -> Unit,
    onPickDocument: (CheckpointFieldDto) -> Unit,
) {
    val draft = remember(values) { mutableStateMapOf<String, String>().apply { values?.let { putAll(it) } } }
    val changed = dirty || draft.toMap() != values.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        fields.forEach { f ->
            if (f.type == "file") {
                KrmSecondaryButton("${f.displayLabel} : joindre", icon = Icons.Filled.AttachFile, accent = primary, compact = true) { onPickDocument(f) }
            } else {
                KrmTextField(f.displayLabel + (f.unit?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""), draft[f.name].orEmpty(), { draft[f.name] = it },
                    modifier = Modifier.fillMaxWidth())
            }
        }
        if (changed) KrmPrimaryButton("Enregistrer", icon = KrmIcons.Save, loading = saving, modifier = Modifier.align(Alignment.End)) { onSave(draft.toMap()) }
    }
}

/** Valeurs enregistrées des champs du point ; un champ « fichier » s'ouvre au toucher. */
@Composable
internal fun PlanFieldValuesSummary(fields: List<CheckpointFieldDto>, values: Map<String, String>?, onOpenDocument: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        fields.forEach { f ->
            val v = values?.get(f.name)?.takeIf { it.isNotBlank() } ?: return@forEach
            if (f.type == "file") {
                Text("${f.displayLabel} : ${v.substringAfterLast('/')}", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont,
                    modifier = Modifier.clickable { onOpenDocument(v) })
            } else {
                Text("${f.displayLabel} : $v", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont)
            }
        }
    }
}

/** Documents joints au résultat ; chacun s'ouvre au toucher. */
@Composable
internal fun ResultDocumentsBlock(
    docs: List<InspectionPhotoDto>,
    repo: MaintenanceRepository?,
    opening: MutableState<String?>,
    scope: CoroutineScope,
    authStore: AuthStore,
    context: Context,
    snackbar: SnackbarHostState,
    onError: (Throwable) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Documents (${docs.size})", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
        docs.forEach { d ->
            Row(Modifier.fillMaxWidth().clickable { openAuthenticatedMedia(context, authStore, scope, opening, repo, snackbar, Media.of(d)) },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Description, null, tint = KrmTheme.Gray.g500, modifier = Modifier.size(18.dp))
                Text(d.caption ?: d.fieldName ?: "Document", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont, modifier = Modifier.weight(1f))
                if (opening.value != null && opening.value == Media.of(d)?.url) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Photos et vidéos du résultat (hors documents de champ) et, hors lecture seule, les ajouts : appareil photo
 * (fichier du cache posé dans [cameraUri] avant le lancement), galerie et vidéo ; progression et dernier échec du lot.
 */
@Composable
internal fun ResultPhotosBlock(
    photos: List<InspectionPhotoDto>?,
    readOnly: Boolean,
    repo: MaintenanceRepository?,
    opening: MutableState<String?>,
    scope: CoroutineScope,
    authStore: AuthStore,
    context: Context,
    snackbar: SnackbarHostState,
    onError: (Throwable) -> Unit,
    onPhotoRemoved: (Long) -> Unit,
    uploading: MutableState<Boolean>,
    seqError: MutableState<String?>,
    seqProgress: MutableState<Pair<Int, Int>?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: MutableState<Uri?>,
    onPickPhotos: () -> Unit,
    onAddVideo: () -> Unit,
) {
    val media = photos.orEmpty().filter { it.fieldName == null }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (media.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                media.forEach { p ->
                    MediaThumb(
                        photo = p, repo = repo, busy = opening.value != null && opening.value == Media.of(p)?.url,
                        onDelete = if (readOnly || p.id == null || !MaintRights.deleteInspectionPhoto(authStore, LocalMaintCan.current)) null else ({
                            scope.launch {
                                try {
                                    repo?.deleteInspectionPhoto(p.id)
                                    onPhotoRemoved(p.id)
                                } catch (e: Exception) { onError(e) }
                            }
                        }),
                        onClick = { openAuthenticatedMedia(context, authStore, scope, opening, repo, snackbar, Media.of(p)) },
                    )
                }
            }
        }
        if (!readOnly) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                KrmSecondaryButton("Photo", Modifier.weight(1f), icon = Icons.Filled.CameraAlt, enabled = !uploading.value, compact = true) {
                    val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
                    cameraUri.value = uri
                    cameraLauncher.launch(uri)
                }
                KrmSecondaryButton("Galerie", Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, enabled = !uploading.value, compact = true, onClick = onPickPhotos)
                KrmSecondaryButton("Vidéo", Modifier.weight(1f), icon = Icons.Filled.Videocam, enabled = !uploading.value, compact = true, onClick = onAddVideo)
            }
            seqProgress.value?.let { (i, n) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Text("Envoi $i/$n…", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
                }
            }
            seqError.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
        }
    }
}
