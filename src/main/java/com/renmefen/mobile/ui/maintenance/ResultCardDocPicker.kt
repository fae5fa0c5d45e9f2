/*
 * Lets a user attach picked files to a named field of an inspection result, and open an already
 * uploaded media in an external app. Attaching runs in two steps that share pendingFieldName:
 * resultCardAttachToField records the target field and launches the picker, then the picker
 * callback reads and clears that field and passes the chosen URIs to resultCardUploadAll. Opening
 * media is separate: it downloads the file into the app cache if needed and hands it to another
 * app, with openingMediaId acting as a busy flag.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.openWithIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sélecteur de fichiers de la carte de résultat : au retour, pendingFieldName
 * est lu puis remis à null ; si un champ était mémorisé, les fichiers choisis
 * (20 au plus) sont envoyés et rattachés à ce champ.
 */
@Composable
private fun resultCardDocPicker(
    repo: MaintenanceRepository?,
    uploading: MutableState<Boolean>,
    uploadField: MutableState<String?>,
    snackbar: SnackbarHostState,
    uploadProgress: MutableState<Float>,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    pendingFieldName: MutableState<String?>,
    context: Context,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    scope: CoroutineScope,
    onError: (Throwable) -> Unit
): androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>> {
    return rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        val fn = pendingFieldName.value
        // The field is cleared before the checks, so a cancelled pick or a null repo still drops
        // the remembered field, and the next attach must record it again.
        pendingFieldName.value = null
        if (repo != null) {
            if (fn != null) {
                // Only the first 20 URIs in the order the picker returned them are sent; for
                // example, if 25 are chosen the last 5 are dropped without notice.
                resultCardUploadAll(
                    repo, scope, uploading, uploadField,
                    snackbar, onPhotoAdded, uploadProgress,
                    onError, uris.take(MAX_MEDIA_BATCH),
                    "fichier", false, fn,
                    { uri -> resultCardSendUriStreamed(context, authStore, result, queueLabel, repo, uri, "application/octet-stream", "attach", fn) }
                )
            }
        }
    }
}

/**
 * Mémorise le champ cible du rattachement puis ouvre le sélecteur de fichiers.
 */
private fun resultCardAttachToField(
    docPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    pendingFieldName: MutableState<String?>,
    fieldName: String
) {
    // This must be set before launch because the picker callback reads it; if it were null there,
    // the callback would upload nothing.
    pendingFieldName.value = fieldName
    docPicker.launch("*/*")
}

/**
 * OUVERTURE/APERÇU : télécharge le binaire via l'URL de consultation inline
 * (à défaut l'URL de téléchargement) vers un cache LOCAL, sauf s'il y est déjà,
 * puis l'ouvre dans une app externe. openingMediaId empêche d'ouvrir un second
 * média tant que le premier est en cours ; un snackbar signale qu'aucune app
 * ne sait lire le média, les autres erreurs passent par onError.
 */
private fun resultCardOpenMedia(
    repo: MaintenanceRepository?,
    scope: CoroutineScope,
    openingMediaId: MutableState<Long?>,
    context: android.content.Context,
    snackbar: SnackbarHostState,
    onError: (Throwable) -> Unit,
    photo: InspectionPhotoDto
) {
    val openUrl = photo.inlineUrl ?: photo.downloadUrl
    // While another media is opening, a tap returns at once without doing anything and is not
    // queued.
    if (repo != null && openUrl != null && openingMediaId.value == null) {
        openingMediaId.value = photo.id
        scope.launch {
            try {
                val dir = java.io.File(context.cacheDir, "inspections").apply { mkdirs() }
                // The cache name prefers mediaUuid and falls back to the numeric id, giving
                // view_<id>.<ext>.
                val localId = photo.mediaUuid ?: photo.id
                val ext = mediaExt(photo.mimeType ?: "")
                val dest = java.io.File(dir, "view_$localId.$ext")
                // A cached file is reused, but a zero-length one counts as missing and is
                // downloaded again.
                if (!dest.exists() || dest.length() == 0L) repo.downloadMediaTo(openUrl, dest)
                if (!context.openWithIntent(dest, photo.mimeType)) {
                    snackbar.showSnackbar("Aucune application ne peut lire ce média.")
                }
            } catch (e: Exception) { onError(e) }
            // This reset runs after the catch, so failures also clear the busy flag.
            openingMediaId.value = null
        }
    }
}
