/*
 * Wraps the mobile HR expense endpoints for one session: reading categories, pages and details,
 * creating reports, adding, editing and deleting lines, scanning receipts, submitting and
 * deleting. Each method makes one request through ApiClient, except createLinesFromFiles, which
 * chains addLine calls. Most write calls return the server's updated ExpenseDetail, so callers can
 * replace their copy with the result instead of fetching it again.
 */
package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.PickedFile
import java.time.LocalDate

class ExpenseRepository(private val session: SessionStore.Session) {
    /**
     * Shared root path; every endpoint below appends an id or a suffix to it.
     */
    private val base = "api/v1/mobile/hr/expenses"

    suspend fun categories(): ExpenseCategories =
        ApiClient.call(
            session = session,
            type = ExpenseCategories::class.java,
            method = "GET",
            path = "$base/categories",
            body = null,
        )

    suspend fun mine(
        status: String? = null,
        page: Int = 1,
        perPage: Int = 40,
        extra: Map<String, String> = emptyMap(),
    ): ExpensesPage {
        // Keys are added in order and putAll(extra) runs last, so extra can override them: page =
        // 1 with extra = mapOf("page" to "3") sends page=3.
        val params = buildMap {
            put("page", page.toString())
            put("per_page", perPage.toString())
            // A null or blank status is left out of the query entirely.
            if (!status.isNullOrBlank()) put("status", status)
            putAll(extra)
        }
        return ApiClient.call(session, ExpensesPage::class.java, "GET", "$base/mine", params, null)
    }

    suspend fun detail(id: Long): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "GET",
            path = "$base/$id",
            body = null,
        )

    /** Création de brouillon : notes vides → null ; affaire et client omis. */
    suspend fun create(title: String?, notes: String?): ExpenseDetail =
        create(ExpenseCreateBody(title = title, notes = notes?.takeIf { it.isNotBlank() }))

    suspend fun create(body: ExpenseCreateBody): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "POST",
            path = base,
            body = body,
        )

    suspend fun addLine(id: Long, fields: Map<String, String>, receipt: ByteArray?, name: String = "justificatif.jpg", mime: String = "image/jpeg"): ExpenseDetail {
        // A null or empty receipt sends no file part, only the fields. A receipt goes as justificatif.jpg
        // with type image/jpeg (a reduced photo) unless the caller gives the picked file's name and type.
        val files = receipt?.takeIf { it.isNotEmpty() }?.let {
            listOf(UploadFile("receipt", name, it, mime))
        } ?: emptyList()
        return ApiClient.upload(session, ExpenseDetail::class.java, "$base/$id/lines", files, fields)
    }

    /**
     * The caller picks the keys; the map goes unchanged to jsonBodyMapWithNulls, as in updateLine.
     */
    suspend fun updateReport(id: Long, patch: Map<String, Any?>): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "PATCH",
            path = "$base/$id",
            body = ApiClient.jsonBodyMapWithNulls(patch),
        )

    suspend fun updateLine(id: Long, lineId: Long, patch: Map<String, Any?>): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "PATCH",
            path = "$base/$id/lines/$lineId",
            body = ApiClient.jsonBodyMapWithNulls(patch),
        )

    suspend fun deleteLine(id: Long, lineId: Long): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "DELETE",
            path = "$base/$id/lines/$lineId",
            body = null,
        )

    /**
     * The part is always named justificatif.jpg with type image/jpeg, whatever the bytes actually
     * are.
     */
    suspend fun scanReceipt(receipt: ByteArray): ScanReceiptResult =
        ApiClient.upload(
            session,
            ScanReceiptResult::class.java,
            "$base/scan-receipt",
            listOf(UploadFile("receipt", "justificatif.jpg", receipt, "image/jpeg")),
        )

    /** Une ligne par justificatif, datée du jour (le montant est lu côté serveur) ; renvoie la note à jour. */
    suspend fun createLinesFromFiles(id: Long, files: List<PickedFile>): ExpenseDetail {
        // Holds the response of the most recent addLine, which already includes every line added
        // before it.
        var current: ExpenseDetail? = null
        // Files are sent one at a time in list order. If one upload throws, the lines already
        // created stay on the server and the error propagates. LocalDate.now() is read once per
        // file.
        files.forEach { f -> current = addLine(id, mapOf("date" to LocalDate.now().toString()), f.bytes, f.name, f.mime) }
        // With an empty list no request has run, so the note is fetched to still return its
        // current state.
        return current ?: detail(id)
    }

    suspend fun submit(id: Long): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "POST",
            path = "$base/$id/submit",
            body = null,
        )

    suspend fun delete(id: Long) {
        // The body is parsed as ExpenseDeleted, then discarded, so callers only learn whether the
        // call failed.
        ApiClient.call<ExpenseDeleted>(
            session = session,
            type = ExpenseDeleted::class.java,
            method = "DELETE",
            path = "$base/$id",
            body = null,
        )
    }
}
