package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the picked photo on the IO dispatcher and deliver its bytes (or null) back in the caller's context. */
private suspend fun deliverGalleryPhoto(context: Context, uri: Uri, onBytes: (ByteArray?) -> Unit) {
    val bytes = withContext(Dispatchers.IO) { readGalleryBytes(context, uri) }
    // A null from an unopenable stream reaches onBytes unchanged, on the caller's dispatcher.
    onBytes(bytes)
}
