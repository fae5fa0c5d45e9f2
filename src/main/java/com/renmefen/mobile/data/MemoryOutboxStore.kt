/*
 * In-memory OutboxStore holding one content string, with switches that let callers force failures.
 * readError makes read throw until setAside clears it, and failWrites makes both write and clear
 * throw.
 */
package com.renmefen.mobile.data

import java.io.IOException

/** Double RAM de [OutboxStore]. */
class MemoryOutboxStore(var content: String? = null) : OutboxStore {
    var readError: OutboxReadException? = null
    var failWrites = false
    var failSetAside = false
    val asides = mutableListOf<String?>()

    override fun read(): String? {
        readError?.let { throw it }
        return content
    }

    @Throws(IOException::class)
    override fun write(json: String) {
        if (failWrites) throw IOException("écriture refusée")
        content = json
    }

    @Throws(IOException::class)
    override fun clear() {
        if (failWrites) throw IOException("écriture refusée")
        content = null
    }

    @Throws(IOException::class)
    override fun setAside() {
        if (failSetAside) throw IOException("mise de côté impossible")
        asides += content
        content = null
        readError = null
    }
}
