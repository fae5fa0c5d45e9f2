/*
 * Turns a photo-picker result into bytes and passes them on: the picked Uri is read on the IO
 * dispatcher, then addPhoto receives the bytes along with the screen's shared state holders.
 */
package com.renmefen.mobile.ui.interventions

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun photoPickerPick(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: InterventionRepository,
    store: AuthStore,
    uuid: String,
    detail: MutableState<InterventionDetail?>,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>
) {
    // Read the picked image off the main thread, then hand the bytes to addPhoto.
    val bytes = withContext(Dispatchers.IO) { readPickedPhotoBytes(context, uri) }
    // This call runs only after withContext has returned the bytes, and every state holder is
    // passed through unchanged.
    addPhoto(scope, preparing, error, repository, store, uuid, context, detail, loading, actionBusy, bytes)
}
