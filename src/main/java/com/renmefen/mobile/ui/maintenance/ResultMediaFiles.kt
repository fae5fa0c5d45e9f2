package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Extension d'un média (photo ou vidéo) d'après son type MIME. */
internal fun mediaExt(mime: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: if (mime.startsWith("video/")) "mp4" else "jpg"

/** Extension d'une pièce jointe quelconque d'après son type MIME ; « bin » si inconnu. */
internal fun guessExt(mime: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"

/** Copie le contenu de [uri] dans un fichier temporaire du cache ; null si le contenu est illisible. */
internal fun copyUriToTemp(context: Context, uri: Uri, ext: String): File? {
    val input = context.contentResolver.openInputStream(uri) ?: return null
    val dir = File(context.cacheDir, "inspections").apply { mkdirs() }
    val file = File.createTempFile("upload_", ".$ext", dir)
    input.use { i -> file.outputStream().use { i.copyTo(it) } }
    return file
}

/**
 * Envoie les [items] l'un après l'autre via [upload] (null = mis en file hors ligne), avec la
 * progression (0..1) dans [uploadProgress] ; avec [deleteAfter], chaque fichier est supprimé après
 * son envoi. Un seul lot à la fois.
 */
internal fun <T> resultCardUploadAll(
    repo: MaintenanceRepository?,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadField: MutableState<String?>,
    snackbar: SnackbarHostState,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    uploadProgress: MutableState<Float>,
    onError: (Throwable) -> Unit,
    items: List<T>,
    noun: String,
    deleteAfter: Boolean,
    fieldName: String? = null,
    upload: suspend (T) -> InspectionPhotoDto?,
) {
    if (repo == null || items.isEmpty() || uploading.value) return
    uploading.value = true
    uploadField.value = fieldName
    scope.launch {
        var ok = 0
        var queued = 0
        items.forEachIndexed { i, item ->
            uploadProgress.value = i.toFloat() / items.size
            try {
                val dto = upload(item)
                if (dto != null) { onPhotoAdded(dto); ok++ } else queued++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportUploadError(snackbar, onError, e)
            } finally {
                if (deleteAfter) (item as? File)?.delete()
            }
        }
        uploading.value = false
        uploadField.value = null
        uploadProgress.value = 0f
        when {
            queued > 0 -> snackbar.showSnackbar("Pas de réseau : média enregistré (chiffré) sur l'appareil. Il partira tout seul au retour du réseau.")
            ok > 0 -> snackbar.showSnackbar("$ok $noun(s) ajouté(s)")
        }
    }
}
