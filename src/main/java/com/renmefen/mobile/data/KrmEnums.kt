package com.renmefen.mobile.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.squareup.moshi.Types

/**
 * Loader + accessors for the `GET api/v1/mobile/enums` resource: the
 * backend-provided labels and tones of KRM enums, keyed by domain.
 *
 * State is Compose-observable (`mutableStateOf`) so screens that read
 * `values` recompose once [ensure] lands. Fetch-once per session key; degrades
 * silently (keeps previous/empty map, never throws) so a failure leaves the
 * local fallbacks in charge.
 *
 * The loaded map is tied to the session id and tenant it was fetched for, so
 * a change of either reloads on the next [ensure].
 */
object KrmEnums {
    /** domain → ordered values. Observable map replaced wholesale on load. */
    private var values: Map<String, List<EnumValue>> by mutableStateOf(emptyMap())
    /** "id|tenantUuid" the current [values] belong to. */
    @Volatile private var loadedFor: String? = null
    /** Bumped by [clear]; a fetch started before a clear won't publish. */
    @Volatile private var generation = 0

    /** Load once per session id + tenant; no-op when already loaded. */
    suspend fun ensure(session: SessionStore.Session) {
        // A null tenant becomes an empty segment, so "s1|" and "s1|t1" are different keys and a
        // tenant change forces a reload.
        val key = session.id + "|" + (session.tenantUuid ?: "")
        // An empty map counts as not loaded, so a failed or empty response is retried on every
        // call.
        if (loadedFor == key && values.isNotEmpty()) return
        // Captured before the suspending call so a clear() during the fetch can be detected
        // afterwards.
        val gen = generation
        try {
            val mapType = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, EnumValue::class.java)
            )
            @Suppress("UNCHECKED_CAST")
            val map = ApiClient.call(
                session, mapType, "GET", "api/v1/mobile/enums"
            ) as Map<String, List<EnumValue>>
            // Ignore a response superseded by a clear() while in flight.
            if (gen == generation) {
                // Map and key are published together, and only by a fetch that no clear() has
                // overtaken.
                values = map
                loadedFor = key
            }
        } catch (e: Throwable) {
            // Silent degrade: keep previous values (or empty) so callers fall
            // back to their local labels.
        }
    }

    /** Catalog entry for [key] within [domain], or null. */
    private fun find(domain: String, key: String?): EnumValue? {
        if (key.isNullOrBlank()) return null
        // On duplicate keys within a domain, the first entry wins.
        return values[domain]?.firstOrNull { it.key == key }
    }

    /** Server label for [key], or null when the catalog has no entry. */
    fun label(domain: String, key: String?): String? =
        find(domain, key)?.label?.takeIf { it.isNotBlank() }

    /** Trimmed, lower-case server tone for [key], or null. */
    fun tone(domain: String, key: String?): String? =
        find(domain, key)?.tone?.trim()?.lowercase()?.takeIf { it.isNotBlank() }

    /**
     * [key]'s display label with a fallback chain — server [label] first,
     * then a caller-supplied [fallback], then a readable prettification — and
     * [empty] for a null/blank key.
     */
    fun labelOr(
        domain: String,
        key: String?,
        fallback: String? = null,
        empty: String = "—",
    ): String {
        if (key.isNullOrBlank()) return empty
        // A blank fallback is skipped, so "" still falls through to pretty(key).
        return label(domain, key) ?: fallback?.takeIf { it.isNotBlank() } ?: pretty(key)
    }

    /**
     * Merges a hard-coded local option list with backend labels: each (value,
     * localLabel) keeps its value but takes the server label for [domain] when
     * present, else the local label.
     */
    fun options(domain: String, local: List<Pair<String, String>>): List<Pair<String, String>> =
        local.map { (value, localLabel) ->
            value to (label(domain, value.ifEmpty { null }) ?: localLabel)
        }

    // Generic fallback only — never a parallel per-enum mapping table.
    fun pretty(raw: String): String =
        raw.trim().replace('_', ' ').replace('-', ' ')
            .replaceFirstChar { it.uppercase() }

    /** Drops the catalog so nothing leaks across sessions. */
    fun clear() {
        // Bumped before emptying so any fetch already in flight sees a changed generation and
        // discards its result.
        generation++
        values = emptyMap()
        loadedFor = null
    }

    /** Test-only seam to seed the map without an instance fetch. */
    internal fun seedForTest(m: Map<String, List<EnumValue>>) {
        values = m
        // A real key always contains "|", so it never equals "test" and the next ensure()
        // refetches over the seed.
        loadedFor = "test"
    }
}
