/*
 * Loads a picked Uri on the IO dispatcher, then stores it as the proof file or sets a French error
 * for unreadable or oversized content.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handlePickedUri(
    context: Context,
    uri: Uri,
    localError: MutableState<String?>,
    file: MutableState<PickedFile?>,
) {
    // The state writes below run back on the caller's dispatcher.
    val picked = withContext(Dispatchers.IO) { readPickedFileOnIo(context, uri) }
    when {
        // Size is checked only after the whole file is read: exactly 20971520 bytes passes, one
        // byte more fails.
        picked == null -> localError.value = "Fichier illisible."
        // 20 MiB upper bound for a proof file
        picked.bytes.size > 20971520 -> localError.value =
            "Fichier trop lourd (20 Mo maximum)."
        else -> {
            // Clearing the error keeps a successful pick from showing an earlier failure.
            file.value = picked
            localError.value = null
        }
    }
}
