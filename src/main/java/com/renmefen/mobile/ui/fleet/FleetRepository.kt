/*
 * Calls the mobile fleet vehicle endpoints through ApiClient with the session given at
 * construction. list queries the base path with filters and paging; create posts to it, while
 * show, update and delete append a vehicle uuid.
 */
package com.renmefen.mobile.ui.fleet

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class FleetRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/fleet/vehicles"

    suspend fun list(search: String?, status: String?, fuel: String?, page: Int,
                     extra: Map<String, String> = emptyMap()): VehicleList {
        // Page size is fixed at 40; null or blank filters are left out of the query.
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        if (!fuel.isNullOrBlank()) q["fuel_type"] = fuel
        // Added last, so extra keys override the built ones; for example, extra page=3 replaces
        // the computed page.
        q.putAll(extra)
        return ApiClient.call<VehicleList>(session, VehicleList::class.java, "GET", base, q, null)
    }

    suspend fun show(uuid: String): VehicleDetail =
        ApiClient.call<VehicleDetail>(session, VehicleDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    suspend fun create(fields: Map<String, Any?>): String =
        ApiClient.call<VehicleCreated>(session, VehicleCreated::class.java, "POST", base, emptyMap(), ApiClient.jsonBodyMapWithNulls(fields)).uuid

    suspend fun update(uuid: String, fields: Map<String, Any?>) {
        ApiClient.callVoid(session, "PATCH", "$base/$uuid", ApiClient.jsonBodyMapWithNulls(fields))
    }

    suspend fun delete(uuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")
    }
}
