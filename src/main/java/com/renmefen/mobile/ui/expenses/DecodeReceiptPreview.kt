/*
 * Turns reduced receipt bytes into a preview bitmap via GedImageCache.decodeScaled, passing 480.
 */
package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import com.renmefen.mobile.ui.ged.GedImageCache

private suspend fun decodeReceiptPreview(reduced: ByteArray): Bitmap? =
    GedImageCache.decodeScaled(reduced, 480)
