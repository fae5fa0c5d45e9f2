/*
 * Reads each gallery-picked image off the main thread and passes its bytes to addPhoto with the
 * shared pending list and state holders; the bytes are null when the image could not be opened or
 * read.
 */
package com.renmefen.mobile.ui.expenses

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.forms.ServerFormSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read each gallery-picked image on the IO dispatcher and hand its bytes to [addPhoto]. */
internal suspend fun addGalleryPhotos(
    uris: List<Uri>,
    context: Context,
    scope: CoroutineScope,
    pending: SnapshotStateList<PendingReceipt>,
    preparingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    lineSchema: MutableState<ServerFormSchema?>,
) {
    // Images are handled in pick order, and each read starts only after addPhoto returns for the
    // previous image.
    for (uri in uris) {
        val data = withContext(Dispatchers.IO) { readUriBytes(context, uri) }
        addPhoto(scope, pending, preparingPhoto, error, lineSchema, data)
    }
}
