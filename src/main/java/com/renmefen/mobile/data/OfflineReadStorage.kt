package com.renmefen.mobile.data

import java.io.IOException

/**
 * The offline read cache's only view of the disk: [OfflineReadCore]'s policy (eviction, budgets, the
 * allowlist, the reduction, the freshness window) runs against this contract, whatever backs it.
 */
interface OfflineReadStorage {

    /** One stored entry's identity and shape, without its bytes. */
    data class Stored(val name: String, val size: Long, val modifiedAt: Long)

    /** Write [data] as the entry [name], replacing any previous bytes. */
    @Throws(IOException::class)
    fun write(name: String, data: ByteArray)

    @Throws(IOException::class)
    fun read(name: String): ByteArray?

    @Throws(IOException::class)
    fun delete(name: String)

    fun list(): List<Stored>

    /** Delete every entry. */
    fun deleteAll()
}
