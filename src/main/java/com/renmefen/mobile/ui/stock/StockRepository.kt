/*
 * Loads stock items for one session through ApiClient, either as filtered pages of the list or as
 * a single item's detail under the same base path.
 */
package com.renmefen.mobile.ui.stock

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class StockRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/stock/items"

    suspend fun list(
        search: String?, alertOnly: Boolean, page: Int, extra: Map<String, String> = emptyMap(),
    ): StockList {
        // Page size is fixed at 40.
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        // A null or blank search is left out rather than sent empty.
        if (!search.isNullOrBlank()) q["search"] = search
        if (alertOnly) q["alert"] = "1"
        // Extra entries are added last, so they override page, per_page, search or alert.
        q.putAll(extra)
        return ApiClient.call<StockList>(session, StockList::class.java, "GET", base, q, null)
    }

    suspend fun show(uuid: String): StockDetail =
        ApiClient.call<StockDetail>(session, StockDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)
}
