package com.renmefen.mobile.data

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Corps de requête lisant la pièce depuis un [InputStream] ouvert à la demande ;
 * la longueur annoncée est la taille du média.
 */
class FilePartRequestBody(
    private val type: MediaType?,
    private val media: OutboxMedia,
    private val openStream: () -> InputStream,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = media.size
    override fun writeTo(sink: BufferedSink) {
        // A fresh stream opens on each write, so a retry re-reads from the start. It must yield
        // exactly media.size bytes.
        openStream().use { sink.writeAll(it.source()) }
    }
}
