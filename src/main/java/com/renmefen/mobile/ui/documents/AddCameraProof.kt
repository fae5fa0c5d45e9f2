/*
 * Turns a captured photo file into an in-memory JPEG proof appended to the shared list, reading it
 * on the IO dispatcher.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.affaires.PickedFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addCameraProof(proofs: SnapshotStateList<PickedFile>, file: File) {
    // Reads the captured photo off the main thread and removes the temporary file.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            // The delete runs only after the read succeeds, and runCatching turns any read failure
            // into null.
            file.readBytes().also { file.delete() }
        }.getOrNull()
    }
    // A failed or empty read adds nothing, and once the list holds 10 entries, further captures
    // are dropped.
    if (bytes != null && bytes.isNotEmpty() && proofs.size < 10) {
        proofs.add(PickedFile("justificatif-${System.currentTimeMillis()}.jpg", bytes, "image/jpeg"))
    }
}
