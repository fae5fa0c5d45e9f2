/*
 * Reads the bytes behind a picked receipt URI off the main thread and hands them, possibly null,
 * to setPhoto together with every form state holder.
 */
package com.renmefen.mobile.ui.expenses

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Changes no state itself and only supplies the bytes, so setPhoto makes every state change.
 */
private suspend fun loadReceiptPhoto(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    repository: ExpenseRepository,
    store: AuthStore,
    preparingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    scanError: MutableState<String?>,
    scanned: MutableState<Boolean>,
    receipt: MutableState<ByteArray?>,
    receiptPreview: MutableState<Bitmap?>,
    scanning: MutableState<Boolean>,
    date: MutableState<LocalDate>,
    schema: ServerFormSchema?,
    description: MutableState<String>,
    amountText: MutableState<String>,
    vatText: MutableState<String>
) {
    // A missing stream or a read failure yields null bytes
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the stream even if readBytes throws, and openInputStream can return null,
            // so the safe call skips reading.
            context.contentResolver.openInputStream(uri).use { stream -> stream?.readBytes() }
        }.getOrNull()
    }
    // Null bytes are passed on unchanged, so setPhoto decides how an unreadable photo is reported.
    setPhoto(scope, repository, store, preparingPhoto, error, scanError, scanned, receipt, receiptPreview, scanning, date, schema, description, amountText, vatText, bytes)
}
