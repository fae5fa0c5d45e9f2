/*
 * Reads accounting data for one session (dashboard, paged entries, balance, VAT, ledger) and runs
 * actions on single entries (post, validate, reverse, delete). Each method builds a query map,
 * plus a body for reverse, and hands them to ApiClient.call, which decodes the result into the
 * given class.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class AccountingRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/accounting"

    suspend fun dashboard(periode: String?): AcctDashboard =
        ApiClient.call(session, AcctDashboard::class.java, "GET", "$base/dashboard",
            buildMap { periode?.let { put("periode", it) } }, null)

    suspend fun entries(journalId: Long?, status: String?, search: String?,
                        from: String?, to: String?, page: Int): AcctEntriesPage {
        // Pages are fixed at 30 rows, and the page number is sent as given, with no bounds check.
        val query = mutableMapOf("page" to page.toString(), "per_page" to "30")
        journalId?.let { query["journal_id"] = it.toString() }
        // A blank status or search is dropped, but from and to are dropped only when null, so an
        // empty date string is still sent.
        if (!status.isNullOrBlank()) query["status"] = status
        if (!search.isNullOrBlank()) query["search"] = search
        from?.let { query["from"] = it }
        to?.let { query["to"] = it }
        return ApiClient.call(session, AcctEntriesPage::class.java, "GET", "$base/entries", query, null)
    }

    suspend fun balance(): AcctBalance =
        ApiClient.call(session, AcctBalance::class.java, "GET", "$base/balance", emptyMap(), null)

    suspend fun vat(report: Double? = null, acomptes: Double? = null): AcctVat {
        val q: MutableMap<String, String> = mutableMapOf()
        // Report is truncated toward zero to a whole number, so 1234.9 is sent as "1234" and -0.5
        // as "0".
        report?.let { q["report"] = it.toLong().toString() }
        // Acomptes is sent only when positive and keeps its decimal form, so 50.0 is sent as
        // "50.0"; zero or negative values are left out.
        acomptes?.takeIf { it > 0 }?.let { q["acomptes"] = it.toString() }
        return ApiClient.call(session, AcctVat::class.java, "GET", "$base/vat", q, null)
    }

    suspend fun ledger(code: String?): AcctLedger =
        ApiClient.call(session, AcctLedger::class.java, "GET", "$base/ledger",
            buildMap { code?.let { put("account_code", it) } }, null)

    // Actions d'écriture
    suspend fun post(id: Long): AcctActionResult =
        ApiClient.call(session, AcctActionResult::class.java, "POST", "$base/entries/$id/post", emptyMap(), null)

    suspend fun validate(id: Long): AcctActionResult =
        ApiClient.call(session, AcctActionResult::class.java, "POST", "$base/entries/$id/validate", emptyMap(), null)

    suspend fun reverse(id: Long, reason: String?): AcctActionResult {
        // A null or blank reason gives an empty map, which is still passed as the body.
        val body = buildMap<String, String> {
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        }
        return ApiClient.call(session, AcctActionResult::class.java, "POST",
            "$base/entries/$id/reverse", emptyMap(), body)
    }

    suspend fun delete(id: Long): AcctActionResult =
        ApiClient.call(session, AcctActionResult::class.java, "DELETE", "$base/entries/$id", emptyMap(), null)
}
