package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.AuthStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Enqueue a clip from the in-app video capture, then delete the temp file. The
 * `finally` removes it even when the enqueue throws.
 */
internal suspend fun capturedVideo(
    repository: MaintenanceRepository,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    file: File,
): InspectionPhotoDto? {
    try {
        return resultCardQueuedFile(authStore, result, queueLabel, repository, file,
            mime = "video/mp4", name = "inspection_${System.currentTimeMillis()}.mp4")
    } finally {
        // The delete runs whether the enqueue returned or threw. Its Boolean result is dropped, so
        // a file that stays behind raises no error.
        withContext(NonCancellable + Dispatchers.IO) { file.delete() }
    }
}
