/*
 * Reads a file chosen through a content Uri on the IO dispatcher and passes it to the same upload
 * routine that camera photos use.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickEventSheetFile(
  context: Context,
  uri: Uri,
  repository: AffaireFieldRepository,
  eventId: Long?,
  scope: CoroutineScope,
  error: MutableState<String?>,
  uuid: String,
  busy: MutableState<Boolean>,
  files: MutableState<List<AAttachment>?>,
  store: AuthStore,
) {
  val file = withContext(Dispatchers.IO) {
    readPickedFile(context, uri)
  }
  // Arguments are positional here, unlike the named call for photos, so any reordering of
  // eventSheetUpload's parameters must be mirrored in this call.
  scope.eventSheetUpload(repository, eventId, uuid, file, files, busy, error, store)
}
