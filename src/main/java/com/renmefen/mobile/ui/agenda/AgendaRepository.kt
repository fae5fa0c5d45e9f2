/*
 * Builds agenda event requests for one session and sends them through ApiClient against a single
 * base path. list and show parse replies into AgendaList and AgendaEventDetail, and create returns
 * just the uuid from its reply. update and delete go through callVoid and return nothing.
 */
package com.renmefen.mobile.ui.agenda

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class AgendaRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/agenda/events"

    suspend fun list(past: Boolean, search: String?, status: String?, page: Int, extra: Map<String, String> = emptyMap()): AgendaList {
        // Pages are fixed at 40 items. The query map omits scope unless past is true and skips
        // blank search or status. extra is merged last, so its keys override any earlier entry,
        // such as page.
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        if (past) q["scope"] = "past"
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        q.putAll(extra)
        return ApiClient.call(session, AgendaList::class.java, "GET", base, q, null)
    }

    suspend fun show(uuid: String): AgendaEventDetail =
        ApiClient.call(session, AgendaEventDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    suspend fun create(fields: Map<String, Any?>): String? {
        val r: AgendaCreated = ApiClient.call(
            session,
            AgendaCreated::class.java,
            "POST",
            base,
            emptyMap(),
            fields,
        )
        // Only the uuid from the create reply is returned, and it may be null.
        return r.uuid
    }

    suspend fun update(uuid: String, fields: Map<String, Any?>) {
        ApiClient.callVoid(session, "PATCH", "$base/$uuid", fields)
    }

    suspend fun delete(uuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")
    }
}
