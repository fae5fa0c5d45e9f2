package com.renmefen.mobile.data

import kotlin.collections.LinkedHashMap

/**
 * In-memory read cache. Stores RAW RESPONSE BODIES for GET reads so a
 * previously-loaded panel can re-render without a new request.
 *   - excluded paths (see EXCLUDED_PREFIXES and anything containing "resolve")
 *     are never cached.
 *   - bounded (entries + bytes, LRU); a single oversize body is never stored.
 *   - keyed by SESSION CONTEXT (session id + tenant). Call invalidateContext
 *     on logout / account or tenant switch so data never crosses sessions.
 *   - nothing is written to disk (memory-only).
 *   - freshness only governs serving without a request; stale entries are
 *     dropped on read.
 */
object ApiReadCache {

    const val MAX_ENTRIES = 300
    const val MAX_BYTES = 20L * 1024 * 1024

    /** How long a cached read is served without a live request. 0 = no caching. */
    @Volatile var freshMs: Long = 0L
    /**
     * Monotonic milliseconds, so changing the device clock never extends or cuts freshness.
     */
    @Volatile var clock: () -> Long = { System.nanoTime() / 1_000_000L }

    private class Entry(val body: String, val at: Long) {
        /**
         * Two bytes per UTF-16 char, e.g. a 1,000-char body counts as 2,000 bytes.
         */
        val bytes: Long = body.length * 2L
    }

    /** Access-ordered LRU (eviction order == least-recently-used). */
    private val map = LinkedHashMap<String, Entry>(64, 0.75f, true)
    private var bytes = 0L

    /** Path prefixes (after api/v1/mobile/) that are never cached. */
    private val EXCLUDED_PREFIXES = listOf(
        "notifications", "messaging", "todo", "home", "day", "config",
        // personal HR records are never cached
        "hr/payslips", "hr/personal-info", "hr/documents", "hr/announcements",
        "auth/step-up"
    )

    /** Session id + tenant so data can never cross contexts. */
    fun contextOf(s: SessionStore.Session): String =
        "${s.id}|${s.tenantUuid ?: ""}|"

    /**
     * The trailing "|" stops tenant "t1" from prefix-matching "t10" in invalidateContext.
     */
    fun keyOf(s: SessionStore.Session, url: String): String = "${contextOf(s)}$url"

    fun isCacheable(url: String): Boolean {
        val path = url.substringAfter("://", url).substringAfter('/', "")
            .substringBefore('?').substringBefore('#')
        if (path.contains("resolve")) return false
        // Without the mobile prefix the whole path is checked against the exclusions.
        val rest = path.substringAfter("api/v1/mobile/", path)
        return EXCLUDED_PREFIXES.none { rest == it || rest.startsWith("$it/") }
    }

    @Synchronized
    fun get(key: String): String? {
        val fresh = freshMs
        if (fresh <= 0L) return null
        val e = map[key] ?: return null
        // Age equal to freshMs already counts as stale; stale entries are dropped here.
        if (clock() - e.at >= fresh) { remove(key); return null }
        return e.body
    }

    @Synchronized
    fun put(key: String, body: String) {
        if (freshMs <= 0L) return
        val e = Entry(body, clock())
        // 5 MiB estimate means bodies over 2,621,440 chars are skipped.
        if (e.bytes > 5L * 1024 * 1024) return          // never store one giant body
        // Drop any old entry first so its bytes are not counted twice.
        remove(key)
        map[key] = e
        bytes += e.bytes
        // Iteration starts at the least-recently-used entry; the new entry is last.
        val it = map.entries.iterator()
        while ((map.size > MAX_ENTRIES || bytes > MAX_BYTES) && it.hasNext()) {
            val old = it.next()
            bytes -= old.value.bytes
            it.remove()
        }
    }

    private fun remove(key: String) {
        map.remove(key)?.let { bytes -= it.bytes }
    }

    /** Call on logout / account / tenant switch — never cross contexts. */
    @Synchronized
    fun invalidateContext(s: SessionStore.Session) {
        val ctx = contextOf(s)
        val it = map.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.key.startsWith(ctx)) { bytes -= e.value.bytes; it.remove() }
        }
    }

    @Synchronized
    fun clear() { map.clear(); bytes = 0L }

    @Synchronized
    fun size(): Int = map.size
}
