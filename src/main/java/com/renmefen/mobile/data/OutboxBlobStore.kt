package com.renmefen.mobile.data

import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException

/**
 * The binary content store for queued mutations, keyed by blob id.
 */
interface OutboxBlobStore {
    /** Persist [from] under [id], returning the bytes written. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun write(id: String, from: InputStream): Long

    /**
     * Streams the blob stored under [id]; the caller owns and closes the returned stream.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun open(id: String): InputStream?

    /**
     * Removes the blob under [id].
     */
    @Throws(IOException::class)
    fun delete(id: String)

    /** Every blob id present in the store. */
    fun ids(): Set<String>
}
