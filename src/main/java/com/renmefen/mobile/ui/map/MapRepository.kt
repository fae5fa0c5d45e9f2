/*
 * Each suspend method makes one map request through ApiClient.call, passing the held session, a
 * result class, an HTTP method and a path under base, with a null final argument.
 */
package com.renmefen.mobile.ui.map

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class MapRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/map"

    suspend fun layers(): MapPayload = ApiClient.call(session, MapPayload::class.java, "GET", base, mapOf(), null)
    /**
     * Only detail passes parameters: type and ref go in the map handed to ApiClient.call.
     */
    suspend fun detail(type: String, ref: String): MapDetail =
        ApiClient.call(session, MapDetail::class.java, "GET", "$base/detail", mapOf("type" to type, "ref" to ref), null)
    suspend fun refreshVehicles(): MapRefreshResult =
        ApiClient.call(session, MapRefreshResult::class.java, "POST", "$base/refresh-vehicles", mapOf(), null)
}
