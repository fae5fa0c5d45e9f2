/*
 * Reads a document picked through a content URI, checks it and routes it: images go to addPhoto,
 * and anything else goes to upload with type document under its display name. The caller's
 * preparing flag is set and error cleared before reading, and preparing is reset once the chosen
 * branch returns.
 */
package com.renmefen.mobile.ui.interventions

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Traitement d'un document choisi. Les images passent par `addPhoto` ;
 * le reste est envoyé en `document` avec son nom d'origine.
 */
internal suspend fun pickDocument(
    context: Context,
    uri: Uri,
    maxBytes: Long,
    preparing: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    repo: InterventionRepository,
    store: AuthStore,
    uuid: String,
    detail: MutableState<InterventionDetail?>,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
) {
    preparing.value = true
    error.value = null
    // A provider that reports no type gets a generic binary type, which sends the file down the
    // document branch.
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    val displayName = withContext(Dispatchers.IO) { readDisplayName(context, uri) }
        ?: ("fichier_" + System.currentTimeMillis())
    val bytes = withContext(Dispatchers.IO) { readPickedDocumentBytes(context, uri) }
    // An empty file is treated the same as an unreadable one.
    if (bytes == null || bytes.isEmpty()) {
        error.value = "Lecture du fichier impossible."
    } else if (bytes.size > maxBytes) {
        // Integer division rounds the limit down to whole megabytes: 10485760 bytes shows as 10
        // Mo.
        error.value = "Fichier trop volumineux (max ${maxBytes / (1024 * 1024)} Mo)."
    } else if (mime.startsWith("image/")) {
        addPhoto(
            scope, preparing, error, repo, store, uuid, context, detail, loading,
            actionBusy, bytes,
        )
    } else {
        upload(
            repo, store, uuid, context, detail, error, loading, scope, actionBusy,
            bytes, displayName, mime, type = "document",
        )
    }
    preparing.value = false
}
