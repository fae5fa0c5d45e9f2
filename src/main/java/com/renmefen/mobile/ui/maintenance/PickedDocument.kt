package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import com.renmefen.mobile.data.AuthStore

/**
 * Enqueue a picked document, streamed from its content URI. The MIME type is a
 * generic fallback because the picker does not report what it returned.
 */
internal suspend fun pickedDocument(
    repository: MaintenanceRepository,
    fileName: String,
    context: Context,
    authStore: AuthStore,
    result: InspectionResultDto,
    queueLabel: String,
    uri: Uri,
): InspectionPhotoDto? = resultCardSendUriStreamed(
    context, authStore, result, queueLabel, repository, uri,
    mime = "application/octet-stream", prefix = "attach", fieldName = fileName,
)
