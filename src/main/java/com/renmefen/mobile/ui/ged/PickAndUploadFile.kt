/*
 * Reads a file chosen in the native picker and sends it to upload unchanged, as a one-item list;
 * if it can't be read, it only sets the error message. All state holders are passed straight
 * through to upload.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.readPickedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit un fichier choisi (selecteur natif) depuis son Uri et le televerse. */
private suspend fun pickAndUploadFile(
    context: Context, uri: Uri, error: MutableState<String?>,
    repo: GedRepository, scope: CoroutineScope, busy: MutableState<Boolean>,
    type: String, uuid: String, onChanged: () -> Unit,
    store: AuthStore, root: MutableState<Long?>, browse: MutableState<GedBrowse?>,
    ensureMissing: MutableState<Boolean>
) {
    // The Uri content is read on Dispatchers.IO, and the function resumes on the caller's
    // dispatcher.
    val file = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    // A null result means the Uri could not be read, so no upload starts.
    if (file == null) {
        error.value = "Fichier illisible."
        return
    }
    // Name, bytes and mime type are kept exactly as read.
    upload(repo, scope, busy, type, uuid, onChanged, store, error, root, browse, ensureMissing, listOf(PendingUpload(file.name, file.bytes, file.mime)))
}
