/*
 * Turns a just-captured camera photo into an in-memory JPEG upload for the event sheet, reading
 * the file off the main thread and handing the result to the shared eventSheetUpload routine.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureEventSheetPhoto(
  file: File,
  repository: AffaireFieldRepository,
  eventId: Long?,
  scope: CoroutineScope,
  error: MutableState<String?>,
  uuid: String,
  busy: MutableState<Boolean>,
  files: MutableState<List<AAttachment>?>,
  store: AuthStore,
) {
  // Reads the captured photo and removes the temporary file; a failed read yields null.
  val bytes = withContext(Dispatchers.IO) {
    runCatching {
      // delete is chained with also, so it runs only after a successful read, and a failed read
      // leaves the file on disk.
      file.readBytes().also { file.delete() }
    }.getOrNull()
  }
  // Null bytes become a null picked file, and the name embeds the current time in milliseconds,
  // e.g. rdv-1700000000000.jpg, with the MIME type fixed to image/jpeg.
  scope.eventSheetUpload(
    repo = repository,
    eventId = eventId,
    error = error,
    uuid = uuid,
    busy = busy,
    files = files,
    store = store,
    picked = bytes?.let { PickedFile("rdv-${System.currentTimeMillis()}.jpg", it, "image/jpeg") },
  )
}
