package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.squareup.moshi.Types

/**
 * Session-keyed cache for the server customer-form schema.
 *
 * A fetched schema replaces the cached entry only when there is no entry
 * yet, the version changed, the fetched schema is unversioned, or
 * `canSubmit` changed.
 *
 * Entries are keyed per session (`sessionKey`, which includes the tenant)
 * and per mode. Sessions whose form route is missing on the server are
 * remembered and not asked again.
 */
object CustomerFormSchemaStore {

    private val cache = LinkedHashMap<String, CustomerFormSchema>()
    private val missing = LinkedHashSet<String>()

    private fun sessionKey(s: SessionStore.Session): String =
        "${s.id}|${s.baseUrl}|${s.tenantUuid}"

    @Synchronized
    fun cached(session: SessionStore.Session?, mode: String): CustomerFormSchema? {
        if (session == null) return null
        return cache["${sessionKey(session)}|$mode"]
    }

    suspend fun load(
        session: SessionStore.Session,
        mode: String,
        capabilityAnnounced: Boolean,
    ): CustomerFormSchema? {
        val sk = sessionKey(session)
        if (!capabilityAnnounced) return null
        // This is checked after the capability flag, so a remembered miss lasts until clear().
        synchronized(this) { if (sk in missing) return null }
        return try {
            val type = Types.newParameterizedType(
                Map::class.java, String::class.java, Any::class.java,
            )
            val raw: Map<String, Any> = ApiClient.call(
                session, type, "GET",
                "api/v1/mobile/forms/customer",
                mapOf("mode" to mode),
                null,
            )
            val schema = CustomerFormSchema.fromData(raw)
            // A schema without fields is ignored; fall back to what is cached.
            val fresh = schema.takeIf { it.fields.isNotEmpty() } ?: return cached(session, mode)
            // The request runs outside the lock. Only the read-compare-write on the cache is
            // synchronized.
            synchronized(this) {
                val key = "$sk|$mode"
                val old = cache[key]
                // When the version and canSubmit both match, the old instance is kept and
                // returned. An unversioned fetch always replaces.
                if (replaces(old, fresh)) cache[key] = fresh
                cache[key]
            }
        } catch (e: ApiException) {
            // The missing route is recorded per session, not per mode, so after one miss every
            // mode of that session returns only cached entries without a request.
            if (e.isRouteMissing) synchronized(this) { missing += sk }
            cached(session, mode)
        } catch (_: Exception) {
            // Any other failure falls back to the cached entry, which may be null.
            cached(session, mode)
        }
    }

    /** Whether a freshly fetched schema may replace the cached one. */
    fun replaces(old: CustomerFormSchema?, fresh: CustomerFormSchema): Boolean =
        old == null ||
            old.version != fresh.version ||
            fresh.version == null ||
            old.canSubmit != fresh.canSubmit

    @Synchronized
    fun clear() {
        cache.clear()
        // Forgetting missing routes lets the next load() ask the server again.
        missing.clear()
    }
}
