package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.ged.GedFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors of the event sheet.
private fun MutableState<List<AAttachment>?>.eventSheetFiles(): List<AAttachment>? = value

fun MutableState<List<AAttachment>?>.setEventSheetFiles(next: List<AAttachment>) {
    value = next
}

private fun MutableState<Boolean>.eventSheetBusy(): Boolean = value

fun MutableState<Boolean>.setEventSheetBusy(next: Boolean) {
    value = next
}

private fun MutableState<String?>.eventSheetError(): String? = value

fun MutableState<String?>.setEventSheetError(next: String?) {
    value = next
}

private fun MutableState<GedFile?>.eventSheetViewing(): GedFile? = value

fun MutableState<GedFile?>.setEventSheetViewing(next: GedFile?) {
    value = next
}

private fun MutableState<Boolean>.eventSheetConfirmDelete(): Boolean = value

fun MutableState<Boolean>.setEventSheetConfirmDelete(next: Boolean) {
    value = next
}

private fun MutableState<AAttachment?>.eventSheetConfirmDetach(): AAttachment? = value

fun MutableState<AAttachment?>.setEventSheetConfirmDetach(next: AAttachment?) {
    value = next
}

internal fun Exception.eventSheetFail(store: AuthStore, error: MutableState<String?>) {
    // A missing server route gets a fixed message. Every other failure uses the store's error
    // text.
    error.setEventSheetError(
        if (this is ApiException && isRouteMissing) {
            "Cette fonction n'est pas encore disponible sur votre serveur KRM."
        } else {
            store.errorText(this)
        },
    )
}

internal fun CoroutineScope.eventSheetUpload(
    repo: AffaireFieldRepository?,
    eventId: Long?,
    uuid: String,
    picked: PickedFile?,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: AuthStore,
) {
    // With no repository or event id, this returns quietly, without setting an error.
    val r = repo ?: return
    val id = eventId ?: return
    val p = picked ?: run {
        error.setEventSheetError("Fichier illisible.")
        return
    }
    // 10 * 1024 * 1024 = 10,485,760 bytes. Larger files are refused here, before any coroutine
    // starts, so busy is never set for them.
    if (p.bytes.size > 10 * 1024 * 1024) {
        error.setEventSheetError("Fichier trop lourd (10 Mo maximum).")
        return
    }
    launch {
        busy.setEventSheetBusy(true)
        // Any error from an earlier attempt is cleared before this upload starts.
        error.setEventSheetError(null)
        try {
            val created = r.addEventAttachment(uuid, id, UploadFile("file", p.name, p.bytes, p.mime))
            // The list returned by addEventAttachment replaces the whole attachment list rather
            // than being appended.
            files.setEventSheetFiles(created)
        } catch (ex: Exception) {
            ex.eventSheetFail(store, error)
        }
        busy.setEventSheetBusy(false)
    }
}

internal fun CoroutineScope.eventSheetOnPicked(
    context: Context,
    eventId: Long?,
    error: MutableState<String?>,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    repo: AffaireFieldRepository?,
    uuid: String,
    store: AuthStore,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        launch {
            val picked = readPickedFile(context, uri)
            this@eventSheetOnPicked.eventSheetUpload(repo, eventId, uuid, picked, files, busy, error, store)
        }
    }
}

internal fun CoroutineScope.eventSheetOnCameraResult(
    cameraFile: MutableState<File?>,
    eventId: Long?,
    error: MutableState<String?>,
    files: MutableState<List<AAttachment>?>,
    busy: MutableState<Boolean>,
    repo: AffaireFieldRepository?,
    uuid: String,
    store: AuthStore,
): (Boolean) -> Unit = { ok ->
    val taken = cameraFile.eventSheetCameraFile()
    if (ok && taken != null) {
        launch {
            val picked = runCatching { PickedFile(taken.name, taken.readBytes(), "image/jpeg") }.getOrNull()
            // The photo is already read into memory, so the temp file can be deleted before the
            // upload.
            taken.delete()
            this@eventSheetOnCameraResult.eventSheetUpload(repo, eventId, uuid, picked, files, busy, error, store)
        }
    } else {
        // The temp file is also deleted when capture fails or is cancelled.
        taken?.delete()
    }
}

private fun MutableState<File?>.eventSheetCameraFile(): File? = value

fun MutableState<File?>.setEventSheetCameraFile(next: File?) {
    value = next
}
