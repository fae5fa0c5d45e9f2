package com.renmefen.mobile.ui.ged

import com.renmefen.mobile.data.PhotoReducer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Réduction photo légère avant envoi : on borne au préalable à [maxPixel]/[quality]
 *  via [PhotoReducer], hors du thread principal. */
suspend fun jpegForUpload(
    bytes: ByteArray,
    maxPixel: Int = PhotoReducer.maxSide,
    quality: Int = PhotoReducer.quality,
): ByteArray = withContext(Dispatchers.Default) {
    // Réduction (PhotoReducer) : taille bornée via maxPixel/quality.
    PhotoReducer.reduce(bytes, maxPixel, quality)
}
