/*
 * Uploads a picked file as a new document version, then refreshes versions through shared Compose
 * state.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Ajoute une nouvelle version du document à partir du fichier choisi, puis recharge la liste. */
suspend fun uploadPickedVersion(
    context: Context, uri: Uri, uploadRepository: GedRepository, file: GedFile,
    onChanged: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>,
    note: MutableState<String>, repo: GedRepository,
    data: MutableState<GedVersions?>, store: AuthStore,
) {
    busy.value = true; error.value = null
    try {
        val up = uriToPendingUpload(context, uri) ?: throw IllegalStateException("Fichier illisible.")
        // The note is cleared only after a successful upload, so a failed attempt keeps what the
        // user typed.
        uploadRepository.uploadVersion(file.uuid, up, note.value); note.value = ""
        loadVersions(repo, file, data, store, error); onChanged()
    } catch (e: Exception) {
        // Any failure, including an unreadable file, becomes a displayed message.
        error.value = gedActionError(e) { raw -> store.errorText(raw) }
    }
    // Reached after success or any caught failure.
    busy.value = false
}
