/*
 * Caches form schemas fetched from the server per session, form and mode, and remembers forms
 * whose route was reported missing. load returns null without calling the server when the
 * capability was not announced or the route is known missing. Otherwise it fetches the schema and
 * stores it only when replaces accepts it, falling back to the cached copy on failure or an empty
 * field list. Both collections are guarded by the object's monitor.
 */
package com.renmefen.mobile.ui.forms

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.squareup.moshi.Types

/** Cache borné à la session : la clé inclut session, endpoint et tenant. */
object ServerFormSchemaStore {
    private val cache = linkedMapOf<String, ServerFormSchema>()
    /**
     * Holds keys without the mode, so one missing route blocks every mode of that form.
     */
    private val missing = linkedSetOf<String>()

    private fun sessionKey(s: SessionStore.Session, form: String) =
        "${s.id}|${s.baseUrl}|${s.tenantUuid}|$form"

    @Synchronized
    fun cached(session: SessionStore.Session?, form: String, mode: String): ServerFormSchema? =
        session?.let { cache["${sessionKey(it, form)}|$mode"] }

    suspend fun load(
        session: SessionStore.Session,
        form: String,
        mode: String,
        capabilityAnnounced: Boolean,
    ): ServerFormSchema? {
        val sk = sessionKey(session, form)
        if (!capabilityAnnounced) return null
        synchronized(this) { if (sk in missing) return null }
        return try {
            val type = Types.newParameterizedType(
                Map::class.java, String::class.java, Any::class.java,
            )
            val data = ApiClient.call(
                session,
                type,
                "GET",
                "api/v1/mobile/forms/$form",
                mapOf("mode" to mode),
                null,
            ) as Map<String, Any?>
            // A schema without fields counts as a failure, so it never overwrites a cached one.
            val fresh = ServerFormSchema.fromData(data)
                .takeIf { it.fields.isNotEmpty() }
                ?: return cached(session, form, mode)
            synchronized(this) {
                val old = cache["$sk|$mode"]
                if (replaces(old, fresh)) cache["$sk|$mode"] = fresh
                cache["$sk|$mode"]
            }
        } catch (e: ApiException) {
            // Route absente : on ne la redemande plus pour cette session.
            if (e.isRouteMissing) synchronized(this) { missing.add(sk) }
            cached(session, form, mode)
        } catch (_: Exception) {
            cached(session, form, mode)
        }
    }

    /**
     * An existing entry is kept only when both versions are equal and non-null and canSubmit is
     * unchanged.
     */
    fun replaces(old: ServerFormSchema?, fresh: ServerFormSchema): Boolean =
        old == null ||
            old.version != fresh.version ||
            old.version == null ||
            old.canSubmit != fresh.canSubmit

    @Synchronized
    fun clear() {
        cache.clear()
        missing.clear()
    }
}
