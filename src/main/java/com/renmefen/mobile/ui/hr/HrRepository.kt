/*
 * Wraps the mobile HR endpoints. Each method builds a path under one base, adds optional query
 * parameters or a JSON body, and passes these with the held session to ApiClient.call, which
 * returns the requested type. The two list methods share the same paging, sorting and filter
 * rules. The action methods POST to per-item approve or reject paths and return HrActionResult. No
 * state is kept beyond the session and the base path.
 */
package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

/** Repository API RH mobile. */
class HrRepository(
    private val session: SessionStore.Session
) {
    private val base = "api/v1/mobile/hr"

    suspend fun employees(
        search: String? = null,
        status: String? = null,
        department: String? = null,
        sort: String? = null,
        dir: String = "asc",
        page: Int = 1,
        extra: Map<String, String> = emptyMap()
    ): EmployeeList {
        // Page size is fixed at 40; the page number is sent as a string.
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        // dir is sent only together with a non-blank sort, so sort=null with dir="desc" sends no
        // dir at all.
        if (!sort.isNullOrBlank()) { q["sort"] = sort; q["dir"] = dir }
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        if (!department.isNullOrBlank()) q["department"] = department
        // extra is applied last, so its keys overwrite built ones; for example, extra page=3
        // replaces the page argument.
        q.putAll(extra)
        return ApiClient.call(session, EmployeeList::class.java, "GET", "$base/employees", query = q)
    }

    suspend fun employee(uuid: String): EmployeeDetail =
        ApiClient.call(session, EmployeeDetail::class.java, "GET", "$base/employees/$uuid")

    suspend fun approveLeave(id: Long): HrActionResult =
        ApiClient.call(session, HrActionResult::class.java, "POST", "$base/leaves/$id/approve")

    suspend fun rejectLeave(id: Long, reason: String?): HrActionResult =
        ApiClient.call(session, HrActionResult::class.java, "POST", "$base/leaves/$id/reject",
            body = mutableMapOf<String, Any>().apply {
                // The reason is trimmed first; a null or whitespace-only reason leaves the body
                // empty.
                reason?.trim()?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
            })

    suspend fun expenses(
        search: String? = null,
        status: String? = null,
        sort: String? = null,
        dir: String = "desc",
        page: Int = 1,
        extra: Map<String, String> = emptyMap()
    ): ExpenseReviewList {
        // The paging and filter rules match employees, but dir defaults to "desc" here instead of
        // "asc".
        val q = mutableMapOf("page" to page.toString(), "per_page" to "40")
        if (!sort.isNullOrBlank()) { q["sort"] = sort; q["dir"] = dir }
        if (!search.isNullOrBlank()) q["search"] = search
        if (!status.isNullOrBlank()) q["status"] = status
        q.putAll(extra)
        return ApiClient.call(session, ExpenseReviewList::class.java, "GET", "$base/expenses", query = q)
    }

    suspend fun approveExpense(id: Long, approvedAmount: Double?, comment: String?): HrActionResult =
        ApiClient.call(session, HrActionResult::class.java, "POST", "$base/expenses/$id/approve",
            body = mutableMapOf<String, Any>().apply {
                // A null approvedAmount leaves approved_amount out of the body entirely.
                approvedAmount?.let { put("approved_amount", it) }
                comment?.takeIf { it.isNotBlank() }?.let { put("comment", it) }
            })

    suspend fun rejectExpense(id: Long, reason: String?): HrActionResult =
        ApiClient.call(session, HrActionResult::class.java, "POST", "$base/expenses/$id/reject",
            body = mutableMapOf<String, Any>().apply {
                // Unlike rejectLeave, the reason is not trimmed: " x " is sent as is, while a
                // whitespace-only reason is dropped.
                reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
            })
}
