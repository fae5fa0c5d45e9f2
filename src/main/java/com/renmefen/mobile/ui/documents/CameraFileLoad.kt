/*
 * Loads a photo taken with the camera and hands its bytes to setFile, along with the screen's form
 * state holders, a fixed JPEG MIME type and a fixed file name. The file is read on the IO
 * dispatcher, so the calling coroutine suspends rather than blocks, and setFile runs only after
 * the read has finished.
 */
package com.renmefen.mobile.ui.documents

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the camera shot off the main thread then routes it through [setFile]. */
internal suspend fun cameraFileLoad(
    file: File, scope: CoroutineScope, repository: DocumentRepository, store: AuthStore,
    preparingPhoto: MutableState<Boolean>, error: MutableState<String?>, scanError: MutableState<String?>,
    scanned: MutableState<Boolean>, fileBytes: MutableState<ByteArray?>, fileMime: MutableState<String?>,
    fileName: MutableState<String?>, filePreview: MutableState<Bitmap?>, scanning: MutableState<Boolean>,
    taxRates: List<Double>?,
    referenceFournisseur: MutableState<String>, date: MutableState<LocalDate?>, dueDate: MutableState<LocalDate?>,
    totalHtText: MutableState<String>, taxRate: MutableState<Double?>, paymentMethod: MutableState<String?>,
    iban: MutableState<String?>, bic: MutableState<String?>, newSupplierName: MutableState<String?>,
    supplierQuery: MutableState<String>,
) {
    // withContext suspends until the read completes on an IO thread, then resumes on the caller's
    // dispatcher, so setFile below runs back in the original context.
    val bytes = withContext(Dispatchers.IO) { readCameraFileBytes(file) }
    // The MIME type and name are always "image/jpeg" and "facture.jpg", whatever the file is
    // actually called. The state holders are passed by position, so swapping two of the same type,
    // such as error and scanError, still compiles but makes setFile write to the wrong state.
    setFile(
        scope, repository, store, preparingPhoto, error, scanError, scanned, fileBytes, fileMime, fileName, filePreview,
        scanning, taxRates, referenceFournisseur, date, dueDate, totalHtText, taxRate,
        paymentMethod, iban, bic, newSupplierName, supplierQuery,
        bytes, "image/jpeg", "facture.jpg",
    )
}
