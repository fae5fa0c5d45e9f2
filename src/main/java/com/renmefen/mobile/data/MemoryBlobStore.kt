/*
 * In-memory OutboxBlobStore that keeps each blob as a byte array keyed by id, in insertion order.
 */
package com.renmefen.mobile.data

import java.io.InputStream

/** Double RAM de [OutboxBlobStore]. */
class MemoryBlobStore : OutboxBlobStore {
    val blobs = LinkedHashMap<String, ByteArray>()

    /**
     * Reads the whole stream into memory; writing an existing id replaces its bytes.
     */
    override fun write(id: String, from: InputStream): Long {
        val bytes = from.readBytes()
        blobs[id] = bytes
        return bytes.size.toLong()
    }

    override fun open(id: String): InputStream? = blobs[id]?.inputStream()

    override fun delete(id: String) {
        blobs.remove(id)
    }

    /**
     * Returns a copy, so later deletes do not change the returned set.
     */
    override fun ids(): Set<String> = blobs.keys.toSet()
}
