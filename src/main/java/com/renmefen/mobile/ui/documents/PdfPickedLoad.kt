/*
 * Loads a PDF picked through a content URI and passes its bytes to setFile, with the same state
 * holders as the camera path plus a fixed PDF MIME type and file name. The read goes through
 * readPdfBytes on the IO dispatcher, and setFile is called only once that read returns.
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

/** Reads the picked PDF off the main thread then routes it through [setFile]. */
internal suspend fun pdfPickedLoad(
    context: Context, uri: Uri, scope: CoroutineScope, repository: DocumentRepository, store: AuthStore,
    preparingPhoto: MutableState<Boolean>, error: MutableState<String?>, scanError: MutableState<String?>,
    scanned: MutableState<Boolean>, fileBytes: MutableState<ByteArray?>, fileMime: MutableState<String?>,
    fileName: MutableState<String?>, filePreview: MutableState<Bitmap?>, scanning: MutableState<Boolean>,
    taxRates: List<Double>?,
    referenceFournisseur: MutableState<String>, date: MutableState<LocalDate?>, dueDate: MutableState<LocalDate?>,
    totalHtText: MutableState<String>, taxRate: MutableState<Double?>, paymentMethod: MutableState<String?>,
    iban: MutableState<String?>, bic: MutableState<String?>, newSupplierName: MutableState<String?>,
    supplierQuery: MutableState<String>,
) {
    // readPdfBytes catches every Throwable and returns null when the stream can't be opened or
    // read, so bytes may be null here and is passed on unchanged.
    val bytes = withContext(Dispatchers.IO) { readPdfBytes(context, uri) }
    // The argument order matches cameraFileLoad's call, and only the last three arguments differ:
    // the bytes, "application/pdf" and "facture.pdf".
    setFile(
        scope, repository, store, preparingPhoto, error, scanError, scanned, fileBytes, fileMime, fileName, filePreview,
        scanning, taxRates, referenceFournisseur, date, dueDate, totalHtText, taxRate,
        paymentMethod, iban, bic, newSupplierName, supplierQuery,
        bytes, "application/pdf", "facture.pdf",
    )
}
