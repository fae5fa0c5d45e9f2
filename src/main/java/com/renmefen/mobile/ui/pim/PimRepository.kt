/*
 * Builds the query for the filtered product list and fetches a single product sheet, both as GET
 * calls through ApiClient using the session given at construction.
 */
package com.renmefen.mobile.ui.pim

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/** Repository PIM : liste facettée + fiche produit. */
class PimRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/pim/products"

    suspend fun list(
        search: String?,
        kind: String?,
        status: String?,
        family: String?,
        sort: String?,
        dir: String?,
        page: Int,
        extra: Map<String, String> = emptyMap(),
    ): PimList {
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        // The direction is sent only together with a sort and defaults to asc, so a dir passed
        // without a sort is dropped.
        if (!sort.isNullOrBlank()) { q.put("sort", sort); q.put("dir", dir ?: "asc") }
        if (!search.isNullOrBlank()) q.put("search", search)
        if (!kind.isNullOrBlank()) q.put("kind", kind)
        if (!status.isNullOrBlank()) q.put("status", status)
        if (!family.isNullOrBlank()) q.put("family", family)
        // Applied last, so extra keys override earlier ones; for example, per_page=10 replaces 40.
        q.putAll(extra)
        return ApiClient.call(session, PimList::class.java, "GET", base, q, null)
    }

    /**
     * The detail path is the base path plus the id, sent with an empty query and no body.
     */
    suspend fun show(id: Long): PimProductDetail =
        ApiClient.call(session, PimProductDetail::class.java, "GET", "$base/$id", emptyMap<String, String>(), null)
}
