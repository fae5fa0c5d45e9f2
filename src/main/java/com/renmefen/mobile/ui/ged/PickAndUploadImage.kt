package com.renmefen.mobile.ui.ged

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.readPickedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Importe une image de la galerie : la convertit en JPEG et la televerse, avec l'extension
 * .jpg et le type image/jpeg.
 */
private suspend fun pickAndUploadImage(
    context: Context, uri: Uri, error: MutableState<String?>,
    repo: GedRepository, scope: CoroutineScope, busy: MutableState<Boolean>,
    type: String, uuid: String, onChanged: () -> Unit,
    store: AuthStore, root: MutableState<Long?>, browse: MutableState<GedBrowse?>,
    ensureMissing: MutableState<Boolean>
) {
    val picked = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    if (picked == null) {
        error.value = "Image illisible."; return
    }
    // Nom force en .jpg + mime image/jpeg.
    val baseName = picked.name.substringBeforeLast('.')
    // Only the last extension is replaced: "a.b.png" becomes "a.b.jpg", and a name without a dot
    // keeps its whole text, so "scan" becomes "scan.jpg".
    val jpegName = "$baseName.jpg"
    val jpegBytes = jpegForUpload(picked.bytes)
    // The picked mime type is ignored, and the upload always declares image/jpeg to match the
    // forced name.
    upload(repo, scope, busy, type, uuid, onChanged, store, error, root, browse, ensureMissing, listOf(PendingUpload(jpegName, jpegBytes, "image/jpeg")))
}
