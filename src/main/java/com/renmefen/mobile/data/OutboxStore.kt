/*
 * Storage contract for the outbox as a single JSON string, which can be read back as null, written
 * whole or cleared.
 */
package com.renmefen.mobile.data

import java.io.IOException

interface OutboxStore {
    @Throws(OutboxReadException::class)
    fun read(): String?

    @Throws(IOException::class)
    fun write(json: String)

    @Throws(IOException::class)
    fun clear()

    /** Does nothing by default. */
    @Throws(IOException::class)
    fun setAside() {}
}
