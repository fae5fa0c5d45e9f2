package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enqueue a photo the user picked. Reads the chosen image's bytes off the main
 * thread and hands them to the outbox; fails with [MediaReadException] when the
 * content could not be opened.
 */
internal suspend fun pickedPhoto(
    repository: MaintenanceRepository,
    context: Context,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    uri: Uri,
): InspectionPhotoDto? {
    // A null stream makes this block yield null, and the elvis below turns that into
    // MediaReadException.
    val bytes = withContext(Dispatchers.IO) {
        // `use` closes the stream even when reading throws; openInputStream can return null
        // instead of a stream.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } ?: throw MediaReadException()
    return queuedPhoto(authStore, result, queueLabel, repository, bytes)
}
