package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import com.renmefen.mobile.ui.ged.GedImageCache

/**
 * Decode reduced image bytes into a small preview bitmap (reuse the GED cache decoder).
 */
internal suspend fun decodePreview(reduced: ByteArray): Bitmap? =
    GedImageCache.decodeScaled(reduced, 240)
