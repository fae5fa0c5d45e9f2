package com.renmefen.mobile.ui.maintenance

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Fetch one attribute photo's bytes and decode them for display. Null on any failure. */
private suspend fun fetchAttrImage(repository: MaintenanceRepository, url: String): ImageBitmap? =
    try {
        val bytes = repository.fetchBytes(url)
        // decodeByteArray returns null for bytes that aren't a decodable image, so this yields
        // null too.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
