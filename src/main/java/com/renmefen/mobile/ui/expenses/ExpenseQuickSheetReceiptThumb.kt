package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.ged.GedImageCache

/** Aperçu réduit du justificatif ; null si le décodage échoue. */
internal fun receiptThumbPreview(file: PickedFile): Bitmap? = runCatching {
    // Any exception thrown while decoding is caught by runCatching and becomes null.
    GedImageCache.decodeScaled(file.bytes, 240)
}.getOrNull()
