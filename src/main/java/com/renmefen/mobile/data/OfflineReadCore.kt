package com.renmefen.mobile.data

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import java.io.IOException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * The platform-free core of the offline read cache: which URLs are eligible, what a response is
 * reduced to before it reaches disk (see [reduce] and [keepDataKeys]), the encrypted record envelope,
 * the freshness window, and the budgets (entry count, per-entry bytes, total bytes with oldest-first
 * eviction). The storage is behind [OfflineReadStorage] and the encryption behind [OfflineCipher].
 */
class OfflineReadCore(
    private val storage: OfflineReadStorage,
    private val cipher: OfflineCipher,
    private val clock: () -> Long,
    private val maxAgeMs: () -> Long,
    private val maxBytes: Long = MAX_TOTAL_BYTES,
    private val maxEntries: Int = MAX_ENTRIES,
    private val maxEntryBytes: Long = MAX_ENTRY_BYTES,
) {

    /** A cached read: the stored body and the epoch millis the snapshot was taken. */
    data class Hit(val body: String, val savedAt: Long)

    private val index = LinkedHashMap<String, OfflineReadStorage.Stored>() // stored-name -> entry, oldest first
    private var indexLoaded = false

    @Synchronized
    private fun ensureIndex() {
        if (indexLoaded) return
        index += storage.list()
            .sortedBy { it.modifiedAt } // oldest first: the first eviction victims
            .associateBy { it.name }
        indexLoaded = true
    }

    /**
     * Store a fresh response for [url]. The body is reduced by [reduce] before it touches disk; a
     * non-eligible URL, a body that cannot be reduced, or an entry over the per-entry budget stores
     * nothing. [context] scopes the entry, so one context's cache is never served under another.
     * Evicts the oldest entries to stay inside both budgets.
     */
    @Synchronized
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun put(context: String, url: String, body: String): Boolean {
        if (!isAllowed(url)) return false
        val reduced = reduce(url, body) ?: return false
        val now = clock()
        val envelope = buildString {
            append(SCHEMA).append('\n').append(now).append('\n')
            append(context).append(url).append('\n').append(reduced)
        }
        val plain = envelope.toByteArray()
        if (plain.size > maxEntryBytes) return false // the budget drops the entry, never the cache
        val sealed = cipher.seal(plain)
        ensureIndex()
        val name = nameOf(context + url)
        storage.write(name, sealed)
        index.remove(name) // re-enqueue at the freshest end of the eviction order
        index[name] = OfflineReadStorage.Stored(name, sealed.size.toLong(), now)
        trim()
        return true
    }

    /** The cached read for ([context], [url]), or null when there is none, on another context, expired,
     *  or undecryptable (dropped here so a bad file cannot linger). The url is re-checked against the
     *  current allowlist, so an entry written under an older allowlist is never served. */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun get(context: String, url: String): Hit? {
        if (!isAllowed(url)) return null
        ensureIndex()
        val name = nameOf(context + url)
        index[name] ?: return null
        val sealed = storage.read(name) ?: run { index.remove(name); return null }
        val plain = cipher.open(sealed) ?: run {
            drop(name) // undecryptable: the file is dead weight
            return null
        }
        val parts = String(plain).split('\n', limit = 4)
        if (parts.size < 4 || parts[0] != SCHEMA || parts[2] != context + url) {
            drop(name) // unreadable under the current schema, or foreign to this (context, url)
            return null
        }
        val savedAt = parts[1].toLongOrNull() ?: run { drop(name); return null }
        if (clock() - savedAt > maxAgeMs()) {
            drop(name) // past the freshness window
            return null
        }
        return Hit(parts[3], savedAt)
    }

    /** Drop every entry past the freshness window and enforce the budgets. */
    @Synchronized
    @Throws(IOException::class)
    fun sweep() {
        ensureIndex()
        val horizon = clock() - maxAgeMs()
        index.values.filter { it.modifiedAt < horizon }.map { it.name }.forEach(::drop)
        trim()
    }

    /** Forget the in-memory index (not the files); the index is then treated as loaded and empty. */
    @Synchronized
    fun forgetIndex() {
        index.clear()
        indexLoaded = true
    }

    /** Wipe every entry. */
    @Synchronized
    fun clear() {
        storage.deleteAll()
        index.clear()
        indexLoaded = true
    }

    @Synchronized
    fun entryCount(): Int {
        ensureIndex()
        return index.size
    }

    @Synchronized
    fun totalBytes(): Long {
        ensureIndex()
        return index.values.fold(0L) { acc, stored -> acc + stored.size }
    }

    @Throws(IOException::class)
    private fun drop(name: String) {
        storage.delete(name)
        index.remove(name)
    }

    @Throws(IOException::class)
    private fun trim() {
        while (index.size > maxEntries || index.values.sumOf { it.size } > maxBytes) {
            val oldest = index.keys.firstOrNull() ?: return
            drop(oldest)
        }
    }

    companion object {
        private const val MOBILE = "api/v1/mobile/"
        private const val SCHEMA = "krm-offline-v1"

        /** Leading segments that carry tenant financial data: an url under one of these is never cached. */
        private val FINANCIAL = listOf(
            "accounting", "compta", "documents", "invoices", "invoice", "expenses", "expense",
            "bank", "banking", "payments", "payment", "finance", "treasury", "tresorerie",
            "quotes", "sales", "purchases", "credit-notes",
        )

        /** Intervention sub-routes that are NOT an intervention record; they are never cached. */
        private val NOT_A_RECORD = setOf("categories", "sla-policies", "product-price", "customers", "attachments")

        private const val MAX_ENTRIES = 200
        private const val MAX_ENTRY_BYTES = 1_048_576L // 1 MiB per entry
        private const val MAX_TOTAL_BYTES = 8L * 1_048_576L // 8 MiB total, oldest evicted first

        /** The keys of the day agenda's `data` object kept on disk. A WHITELIST, not a strip-list. */
        val DAY_KEPT = setOf("date", "label", "events", "passages", "tickets")

        /** The canonical request path (origin stripped, query and fragment removed, no leading slash). */
        fun pathOf(url: String): String {
            val withoutScheme = url.substringAfter("://", url)
            val afterHost = if (url.contains("://")) withoutScheme.substringAfter('/', "") else withoutScheme
            return afterHost.substringBefore('?').substringBefore('#').trim('/')
        }

        /** The mobile-relative path when the url is a mobile endpoint, the url's own path otherwise. */
        fun stampKey(url: String): String = rest(url) ?: pathOf(url)

        /** The path after the mobile API prefix, which is how an URL is recognized AS a mobile endpoint
         *  regardless of the host it is reached through; null when it is not one. */
        private fun rest(url: String): String? {
            val path = pathOf(url)
            val at = path.indexOf(MOBILE)
            return if (at < 0) null else path.substring(at + MOBILE.length)
        }

        /** True when the url touches a segment that carries tenant financial data. */
        fun isFinancial(url: String): Boolean {
            val head = rest(url)?.substringBefore('/') ?: return false
            return FINANCIAL.any { head == it || head.startsWith("$it-") }
        }

        /** The ONLY mobile urls the cache may hold, as a shape ALLOWLIST:
         *  - `interventions/{id}`, except the sub-routes in [NOT_A_RECORD];
         *  - `maintenance/interventions/{id}`;
         *  - `day` with a `date=` in its query.
         *  A financial url is never allowed. */
        fun isAllowed(url: String): Boolean {
            val r = rest(url) ?: return false
            if (isFinancial(url)) return false
            val segments = r.split('/').filter { it.isNotEmpty() }
            return when {
                segments.size == 2 && segments[0] == "interventions" -> segments[1] !in NOT_A_RECORD
            segments.size == 3 && segments[0] == "maintenance" && segments[1] == "interventions" -> true
            segments.size == 1 && segments[0] == "day" -> url.queryOf().contains("date=")
            else -> false
            }
        }

        /** The query string of [url], for the agenda's date window. */
        private fun String.queryOf(): String = substringAfter('?', "")

        /** What a response is ALLOWED to become on disk, or null when it must not be cached at all (not a
         *  mobile endpoint). The day agenda is projected to [DAY_KEPT]; any other body is kept whole. */
        fun reduce(url: String, body: String): String? {
            val r = rest(url) ?: return null
            return when {
                r.trim('/') == "day" -> keepDataKeys(body, DAY_KEPT)
            else -> body
            }
        }

        /**
         * Projects the payload's top-level `data` object to the whitelisted [keep] keys by PARSING the
         * JSON with Moshi and copying only those members through. Other top-level members are copied
         * unchanged. A body that is not a valid JSON object yields null (never stored).
         */
        fun keepDataKeys(body: String, keep: Set<String>): String? = runCatching {
            val source = JsonReader.of(Buffer().writeUtf8(body))
            val sink = Buffer()
            val out = JsonWriter.of(sink)
            source.beginObject()
            out.beginObject()
            while (source.hasNext()) {
                val name = source.nextName()
                if (name == "data" && source.peek() == JsonReader.Token.BEGIN_OBJECT) {
                    out.name(name)
                    source.beginObject()
                    out.beginObject()
                    while (source.hasNext()) {
                        val key = source.nextName()
                        if (key in keep) {
                            out.name(key)
                            copy(source, out)
                        } else {
                            source.skipValue()
                        }
                    }
                    source.endObject()
                    out.endObject()
                } else {
                    out.name(name)
                    copy(source, out)
                }
            }
            source.endObject()
            out.endObject()
            out.close()
            sink.readUtf8()
        }.getOrNull()

        /** Copies ONE JSON value (scalar, array, or nested object) from the reader to the writer as raw
         *  source bytes. */
        @Throws(IOException::class)
        private fun copy(reader: JsonReader, w: JsonWriter) {
            reader.nextSource().use { source ->
                w.valueSink().use { sink -> sink.writeAll(source) }
            }
        }

        /** The entry name derived from the identity: a fixed-width filename that never carries
         *  the url or the context in the listing. */
        @Throws(NoSuchAlgorithmException::class)
        fun nameOf(identity: String): String = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
