/*
 * Loads a picked photo as the document file by reading its bytes off the main thread and then
 * passing them to setFile. The function keeps no state of its own. Every form field, scan flag and
 * error slot belongs to the caller and is passed through unchanged, in the same order setFile
 * takes them.
 */
package com.renmefen.mobile.ui.documents

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the photo at [uri] on the IO dispatcher, then hands the bytes to
 * [setFile] as `image/jpeg` named `facture.jpg`.
 */
internal suspend fun loadPhoto(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    repository: DocumentRepository,
    store: AuthStore,
    preparingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    scanError: MutableState<String?>,
    scanned: MutableState<Boolean>,
    fileBytes: MutableState<ByteArray?>,
    fileMime: MutableState<String?>,
    fileName: MutableState<String?>,
    filePreview: MutableState<Bitmap?>,
    scanning: MutableState<Boolean>,
    taxRates: List<Double>,
    referenceFournisseur: MutableState<String>,
    date: MutableState<LocalDate?>,
    dueDate: MutableState<LocalDate?>,
    totalHtText: MutableState<String>,
    taxRate: MutableState<Double?>,
    paymentMethod: MutableState<String?>,
    iban: MutableState<String?>,
    bic: MutableState<String?>,
    newSupplierName: MutableState<String?>,
    supplierQuery: MutableState<String>,
) {
    // readPhotoBytes catches read failures and returns null, so a missing or unreadable photo
    // arrives here as null bytes rather than as an exception.
    val bytes = withContext(Dispatchers.IO) { readPhotoBytes(context, uri) }
    // The MIME type and file name are fixed whatever the URI really holds. Null bytes are
    // forwarded as they are, so setFile decides what happens on a failed read.
    setFile(
        scope, repository, store, preparingPhoto, error, scanError, scanned,
        fileBytes, fileMime, fileName, filePreview, scanning, taxRates,
        referenceFournisseur, date, dueDate, totalHtText, taxRate, paymentMethod,
        iban, bic, newSupplierName, supplierQuery, bytes,
        "image/jpeg", "facture.jpg",
    )
}
