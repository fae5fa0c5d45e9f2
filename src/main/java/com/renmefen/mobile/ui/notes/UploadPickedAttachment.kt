/*
 * Reads the picked URI on the IO dispatcher, uploads its bytes under the field name "file" and
 * appends the attachment returned by the repository to the shared list. The uploading flag is
 * raised first and lowered after the unreadable-file case or the upload outcome has been handled.
 */
package com.renmefen.mobile.ui.notes

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.readPickedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lit le fichier choisi puis l'envoie comme pièce jointe de la note ; la pièce
 * jointe créée par le serveur est ajoutée à la liste.
 */
internal suspend fun uploadPickedAttachment(
    repo: NotesRepository?,
    noteId: Long,
    store: AuthStore,
    uploading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    items: MutableState<List<NoteAttachmentDto>>,
) {
    uploading.value = true
    val picked = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    // A null result means the file could not be read, so nothing is sent.
    if (picked == null) {
        error.value = "Fichier illisible."
    } else {
        try {
            repo?.addAttachment(
                noteId,
                UploadFile("file", picked.name, picked.bytes, picked.mime)
            )?.let { created ->
                items.value = items.value + created
                // If repo is null or the call returns null, the list and the error text are left
                // unchanged.
                error.value = null
            }
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
    }
    uploading.value = false
}
