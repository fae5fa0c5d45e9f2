package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ajoute le cliché caméra aux pièces jointes. */
suspend fun cameraCapture(
    file: File,
    scope: CoroutineScope,
    pending: SnapshotStateList<TicketPendingFile>,
    preparing: MutableState<Boolean>,
    error: MutableState<String?>,
) { addPhoto(scope, pending, preparing, error, withContext(Dispatchers.IO) { readCameraFile(file) }) }
