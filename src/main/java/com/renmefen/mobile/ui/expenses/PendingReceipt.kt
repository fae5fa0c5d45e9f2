package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A captured receipt photo.
 *
 * `scan` carries the OCR result once the photo has been scanned.
 */
class PendingReceipt(
    val bytes: ByteArray,
    val preview: Bitmap?,
) {
    /**
     * Snapshot state, so assigning manual or problem triggers recomposition of readers.
     */
    var manual by mutableStateOf("")
    /**
     * Plain fields: writing scanned or scan does not trigger recomposition.
     */
    var scanned: Boolean = false
    var scan: ScanReceiptResult? = null
    var problem by mutableStateOf<String?>(null)
}
