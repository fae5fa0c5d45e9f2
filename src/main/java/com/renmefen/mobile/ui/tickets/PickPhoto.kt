package com.renmefen.mobile.ui.tickets

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ajoute la photo choisie aux pièces jointes. */
suspend fun pickPhoto(
    context: Context, uri: Uri, scope: CoroutineScope,
    pending: SnapshotStateList<TicketPendingFile>,
    preparing: MutableState<Boolean>, error: MutableState<String?>,
) { addPhoto(scope, pending, preparing, error, withContext(Dispatchers.IO) { readPhotoBytes(context, uri) }) }
