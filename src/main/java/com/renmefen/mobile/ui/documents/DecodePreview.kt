package com.renmefen.mobile.ui.documents

import android.graphics.Bitmap
import com.renmefen.mobile.ui.ged.GedImageCache

// Decodes a scaled-down preview bitmap of the reduced file bytes (bound 480).
internal fun decodePreview(reduced: ByteArray): Bitmap? =
    GedImageCache.decodeScaled(reduced, 480)
