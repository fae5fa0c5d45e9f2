/*
 * Reads an image chosen from the gallery and prepares it off the main thread, then hands it to the
 * caller or sets an error.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Importe une image de la galerie : lecture + préparation hors thread principal. */
suspend fun pickGalleryPhoto(
    onChange: (PickedFile) -> Unit,
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
) {
    val prepared = withContext(Dispatchers.Default) {
        readPickedFile(context, uri)?.let { preparePhoto(it) }
    }
    // When reading fails, the flow ends here and onChange is never called.
    if (prepared == null) {
        error.value = "Image illisible."
    } else {
        error.value = null
        onChange(prepared)
    }
}
