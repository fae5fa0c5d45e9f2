package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import com.renmefen.mobile.data.AuthStore

/**
 * Enqueue a user-picked clip, streamed from its content URI.
 */
internal suspend fun pickedVideo(
    repository: MaintenanceRepository,
    context: Context,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    uri: Uri,
): InspectionPhotoDto? = resultCardSendUriStreamed(
    context, authStore, result, queueLabel, repository, uri,
    mime = "video/mp4", prefix = "inspection",
)
