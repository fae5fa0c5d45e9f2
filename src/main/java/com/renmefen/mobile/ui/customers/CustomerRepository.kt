/*
 * Wraps the mobile backend's customer endpoints. Each suspend method builds a path under one base
 * and a query map, then passes both to ApiClient.call with the held session and the expected
 * response class. Every call is a GET with a null body. The four sub-list methods share one query
 * builder and differ only in path suffix and result type.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/**
 * Backend `api/v1/mobile/customers` : liste, détail (`show`, GET) et sous-listes
 * d'un client : documents / affaires / appels d'offres / tickets.
 */
class CustomerRepository(private val session: SessionStore.Session) {
    /**
     * Relative path. The detail and sub-list methods append the customer uuid, and a sub-resource
     * name where needed.
     */
    private val base = "api/v1/mobile/customers"

    suspend fun list(
        search: String? = null,
        status: String? = null,
        type: String? = null,
        sort: String? = null,
        dir: String = "asc",
        page: Int = 1,
        perPage: Int = 40,
        extra: Map<String, String> = emptyMap()
    ): CustomerList {
        // page and per_page are always sent. The filter keys below are added only when non-blank,
        // so null and "" behave the same.
        val q = mutableMapOf("page" to page.toString(), "per_page" to perPage.toString())
        // dir is only sent with a non-blank sort, so the "asc" default adds nothing on its own.
        if (!sort.isNullOrBlank()) { q["sort"] = sort; q["dir"] = dir }
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        if (!type.isNullOrBlank()) q["type"] = type
        // extra is applied last and overwrites same-named keys. For example, extra of mapOf("page"
        // to "3") with page = 1 sends page=3.
        q.putAll(extra)
        return ApiClient.call(session, CustomerList::class.java, "GET", base, q, null)
    }

    suspend fun show(uuid: String): CustomerDetail =
        ApiClient.call(session, CustomerDetail::class.java, "GET", "$base/$uuid", emptyMap(), null)

    private fun subQuery(q: String?, status: String?, page: Int): Map<String, String> {
        // Sub-lists use a fixed page size of 25 and send search text as "q", unlike list, which
        // uses "search" and a caller-set per_page.
        val m = mutableMapOf("page" to page.toString(), "per_page" to "25")
        if (!q.isNullOrBlank()) m["q"] = q
        if (!status.isNullOrBlank()) m["status"] = status
        return m
    }

    suspend fun documents(uuid: String, q: String? = null, status: String? = null, page: Int = 1): CustDocsPage =
        ApiClient.call(session, CustDocsPage::class.java, "GET", "$base/$uuid/documents", subQuery(q, status, page), null)

    suspend fun affaires(uuid: String, q: String? = null, status: String? = null, page: Int = 1): CustAffairesPage =
        ApiClient.call(session, CustAffairesPage::class.java, "GET", "$base/$uuid/affaires", subQuery(q, status, page), null)

    suspend fun appelsOffres(uuid: String, q: String? = null, status: String? = null, page: Int = 1): CustAppelsOffresPage =
        ApiClient.call(
            session, CustAppelsOffresPage::class.java, "GET", "$base/$uuid/appels-offres", subQuery(q, status, page), null
        )

    suspend fun tickets(uuid: String, q: String? = null, status: String? = null, page: Int = 1): CustTicketsPage =
        ApiClient.call(session, CustTicketsPage::class.java, "GET", "$base/$uuid/tickets", subQuery(q, status, page), null)
}
