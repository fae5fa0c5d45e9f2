package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.AuthStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enqueue a photo taken with the in-app camera: reads the captured file's bytes
 * and routes them through the outbox like any other picked photo.
 */
internal suspend fun cameraPhoto(
    repository: MaintenanceRepository,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    file: File,
): InspectionPhotoDto? {
    // Reading the bytes touches disk, so do it off the main thread.
    val bytes = withContext(Dispatchers.IO) { file.readBytes() }
    // The whole captured file is read into one in-memory array. Unlike capturedVideo, this
    // function leaves the file on disk.
    return queuedPhoto(authStore, result, queueLabel, repository, bytes)
}
