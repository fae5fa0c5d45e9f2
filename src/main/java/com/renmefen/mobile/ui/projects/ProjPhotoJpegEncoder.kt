package com.renmefen.mobile.ui.projects

/** Encode les octets bruts en JPEG ; null si aucun octet. */
internal class ProjPhotoJpegEncoder(private val raw: ByteArray?) {
    /**
     * A null raw skips projJpeg and returns null. An empty array is still encoded.
     */
    fun encode(): ByteArray? = raw?.let { projJpeg(it) }
}
