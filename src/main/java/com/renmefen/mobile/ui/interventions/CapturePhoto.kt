/*
 * Turns a finished camera shot into an upload: the file's bytes are read and the file deleted on
 * the IO dispatcher, then the bytes are passed to addPhoto together with the shared UI state.
 */
package com.renmefen.mobile.ui.interventions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun capturePhoto(
    file: File,
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: InterventionRepository,
    store: AuthStore,
    uuid: String,
    context: Context,
    detail: MutableState<InterventionDetail?>,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
) {
    // The file is deleted by this read, so the same shot cannot be read again later.
    val bytes = withContext(Dispatchers.IO) { readAndDeleteCameraFile(file) }
    addPhoto(
        scope, preparing, error, repo, store, uuid, context, detail, loading, actionBusy,
        bytes,
    )
}
