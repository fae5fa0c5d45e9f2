/*
 * Wraps the mobile documents endpoints under one relative base path. Each method turns its
 * arguments into a query map, a JSON body or multipart fields, and passes them with the session to
 * ApiClient or sendWithMailAttachments. Most calls return the server's DocDetail straight from the
 * response. The buying actions, buying payments and createBuying get only an acknowledgement, then
 * fetch the document again with detail(), so they return its state after the action. Apart from
 * the session and the base path the class keeps no state, so its methods can be called in any
 * order.
 */
package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.Ack
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.AffaireChiffrage
import com.renmefen.mobile.ui.components.MailAttachmentItem
import com.renmefen.mobile.ui.components.sendWithMailAttachments
import java.util.Locale

/** Appels API des documents commerciaux : liste, détail, recherche, envoi, paiement, édition de lignes, achats. */
class DocumentRepository(private val session: SessionStore.Session) {

    /**
     * Every route below appends to this path, e.g. pdfBytes("abc") requests
     * "api/v1/mobile/documents/abc/pdf".
     */
    private val base = "api/v1/mobile/documents"

    /**
     * page and per_page are always sent, while each filter is sent only when it is non-null and
     * non-blank. For example, list(q = " ", year = 2024) sends page=1, per_page=30 and year=2024,
     * and the blank q is dropped.
     */
    suspend fun list(
        type: String? = null,
        status: String? = null,
        q: String? = null,
        customer: String? = null,
        page: Int = 1,
        perPage: Int = 30,
        year: Int? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        direction: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): DocsPage {
        val query = buildMap {
            put("page", page.toString()); put("per_page", perPage.toString())
            if (!type.isNullOrBlank()) put("type", type)
            if (!status.isNullOrBlank()) put("status", status)
            if (!q.isNullOrBlank()) put("q", q)
            if (!customer.isNullOrBlank()) put("customer", customer)
            if (year != null) put("year", year.toString())
            if (!dateFrom.isNullOrBlank()) put("date_from", dateFrom)
            if (!dateTo.isNullOrBlank()) put("date_to", dateTo)
            if (!direction.isNullOrBlank()) put("direction", direction)
            // extra is applied last, so any of its keys overwrites a filter of the same name set
            // above, including page or per_page.
            putAll(extra)
        }
        return ApiClient.call(session, DocsPage::class.java, "GET", base, query)
    }

    suspend fun detail(uuid: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "GET", "$base/$uuid")

    suspend fun create(
        type: String,
        customerId: Long? = null,
        title: String? = null,
        customerUuid: String? = null,
        affaireUuid: String? = null,
    ): DocDetail {
        // If customerId is given, customer_uuid is never sent, even when it is non-blank. The id
        // takes precedence, and the uuid serves only as a fallback.
        val body = mutableMapOf<String, Any>("type" to type)
        if (customerId != null) body["customer_id"] = customerId
        if (customerId == null && !customerUuid.isNullOrBlank()) body["customer_uuid"] = customerUuid
        if (!affaireUuid.isNullOrBlank()) body["affaire_uuid"] = affaireUuid
        if (!title.isNullOrBlank()) body["title"] = title
        return ApiClient.call(session, DocDetail::class.java, "POST", base, body = body)
    }

    /** Vrai si le document expose un chiffrage ; faux si la route est absente côté serveur. */
    suspend fun sheetAvailable(uuid: String): Boolean = try {
        // The parsed chiffrage is discarded; only whether the call succeeds matters.
        ApiClient.call<AffaireChiffrage>(session, AffaireChiffrage::class.java, "GET", "$base/$uuid/chiffrage")
        true
    } catch (e: ApiException) {
        // Only a missing route maps to false. Every other ApiException is rethrown, so a network
        // or server error is not reported as "no chiffrage".
        if (e.isRouteMissing) false else throw e
    }

    /**
     * The limit is fixed at 25 results, and a response without items becomes an empty list.
     */
    suspend fun searchCustomers(q: String): List<DocCustomerHit> =
        ApiClient.call<DocCustomerHits>(session, DocCustomerHits::class.java, "GET", "$base/customers/search",
            mapOf("q" to q, "limit" to "25")).items ?: emptyList()

    /**
     * The Accept header prefers PDF but allows any type at lower weight, so the returned bytes are
     * not guaranteed to be a PDF.
     */
    suspend fun pdfBytes(uuid: String): ByteArray =
        ApiClient.getBytes(session, "$base/$uuid/pdf", accept = "application/pdf, */*;q=0.8")

    /**
     * fields is sent unchanged as the PATCH body, null values included.
     */
    suspend fun update(uuid: String, fields: Map<String, Any?>): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "PATCH", "$base/$uuid", body = fields)

    suspend fun validate(uuid: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/validate")

    suspend fun accept(uuid: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/accept")

    suspend fun decline(uuid: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/decline")

    suspend fun history(uuid: String): DocHistory =
        ApiClient.call(session, DocHistory::class.java, "GET", "$base/$uuid/history")

    suspend fun sendContext(uuid: String): DocSendContext =
        ApiClient.call(session, DocSendContext::class.java, "GET", "$base/$uuid/send-context")

    /**
     * The payload keys are snake_case copies of the DocSendBody properties. Only the first element
     * of the returned pair is kept, so any server message is dropped here, unlike in groupSend.
     */
    suspend fun send(
        uuid: String, body: DocSendBody,
        attachments: List<MailAttachmentItem> = emptyList(),
    ): DocDetail =
        sendWithMailAttachments<DocDetail>(
            session, DocDetail::class.java, "$base/$uuid/send",
            mapOf("account_id" to body.accountId, "to" to body.to, "subject" to body.subject,
                "body" to body.body, "attach_pdf" to body.attachPdf),
            attachments,
        ).first

    suspend fun groupSendContext(uuids: List<String>): DocGroupSendContext =
        ApiClient.call(session, DocGroupSendContext::class.java, "POST", "$base/group-send/context",
            body = mapOf("uuids" to uuids))

    suspend fun groupSend(
        body: DocGroupSendBody,
        attachments: List<MailAttachmentItem> = emptyList(),
    ): DocGroupSendOutcome {
        // Destructures the pair returned by sendWithMailAttachments into the parsed result and the
        // accompanying message; both are kept in the outcome. This body also carries attach_files,
        // which the single send does not.
        val (result, message) = sendWithMailAttachments<DocGroupSendResult>(
            session, DocGroupSendResult::class.java, "$base/group-send",
            mapOf("uuids" to body.uuids, "account_id" to body.accountId, "to" to body.to,
                "subject" to body.subject, "body" to body.body, "attach_pdf" to body.attachPdf,
                "attach_files" to body.attachFiles),
            attachments,
        )
        return DocGroupSendOutcome(result, message)
    }

    /**
     * Plain JSON variant. recordPaymentWithProofs posts the same route as multipart with files.
     */
    suspend fun recordPayment(uuid: String, body: DocPaymentBody): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/payment", body = body)

    /** Règlement avec justificatifs (multipart) + état à jour du document. */
    suspend fun recordPaymentWithProofs(
        uuid: String, body: DocPaymentBody, proofs: List<UploadFile>,
    ): DocDetail {
        val fields = buildMap {
            put("date", body.date)
            // Multipart fields are strings, and Locale.US forces a dot as the decimal separator
            // whatever the device locale. For example, 12.5 becomes "12.50" and 1234.567 becomes
            // "1234.57".
            put("amount", String.format(Locale.US, "%.2f", body.amount))
            put("method", body.method)
            // A null reference or null notes value is left out entirely rather than sent empty.
            body.reference?.let { put("reference", it) }
            body.notes?.let { put("notes", it) }
        }
        return ApiClient.upload(session, DocDetail::class.java, "$base/$uuid/payment", proofs, fields)
    }

    suspend fun deletePayment(uuid: String, id: Long): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "DELETE", "$base/$uuid/payments/$id")

    suspend fun sendLogs(uuid: String): DocSendLogs =
        ApiClient.call(session, DocSendLogs::class.java, "GET", "$base/$uuid/send-logs")

    suspend fun addSendLog(
        uuid: String, channel: String, sentAt: String,
        recipient: String?, subject: String?, notes: String?,
    ): DocSendLogs {
        // channel and sent_at are always present, while recipient, subject and notes are added
        // only when non-null. An empty string is still sent. The call returns the updated log
        // list, not the document.
        val body = mutableMapOf<String, Any>("channel" to channel, "sent_at" to sentAt)
        recipient?.let { body["recipient"] = it }
        subject?.let { body["subject"] = it }
        notes?.let { body["notes"] = it }
        return ApiClient.call(session, DocSendLogs::class.java, "POST", "$base/$uuid/send-logs",
            body = body)
    }

    suspend fun deleteSendLog(uuid: String, id: Long): DocSendLogs =
        ApiClient.call(session, DocSendLogs::class.java, "DELETE", "$base/$uuid/send-logs/$id")

    suspend fun receiveContext(uuid: String): DocReceiveContext =
        ApiClient.call(session, DocReceiveContext::class.java, "GET", "$base/$uuid/receive-context")

    suspend fun receive(
        uuid: String, date: String, notes: String?, lines: List<Pair<Long, Double>>,
    ): DocDetail {
        val body = mutableMapOf<String, Any>("reception_date" to date)
        if (notes != null) body["notes"] = notes
        // Each pair is (line id, quantity). For example, listOf(12L to 2.0) becomes [{"line_id":
        // 12, "qty": 2.0}]. The quantity key here is "qty", whereas convertPartial uses
        // "quantity".
        body["lines"] = lines.map { (lineId, qty) -> mapOf("line_id" to lineId, "qty" to qty) }
        return ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/receive", body = body)
    }

    /** Transformation partielle : ventile un sous-ensemble de quantités dans un nouveau document. */
    suspend fun convertPartial(
        uuid: String, targetType: String, lines: List<Pair<Long, Double>>,
    ): DocDetail = ApiClient.call(
        session, DocDetail::class.java, "POST", "$base/$uuid/convert",
        body = mapOf(
            "target_type" to targetType,
            "lines" to lines.map { (id, qty) -> mapOf("line_id" to id, "quantity" to qty) },
        ),
    )

    /**
     * Whole-document conversion uses the same route as convertPartial but sends no lines, only the
     * typed DocConvertBody.
     */
    suspend fun convert(uuid: String, targetType: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/convert",
            body = DocConvertBody(targetType))

    suspend fun cancel(uuid: String, reason: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/cancel",
            body = mapOf("cancel_reason" to reason))

    suspend fun delete(uuid: String) {
        // callVoid reads no response body, so the caller gets nothing back to refresh from.
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")
    }

    suspend fun duplicate(uuid: String): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/duplicate")

    /**
     * callWithMessage returns the updated document together with the server's optional message.
     */
    suspend fun depositInvoice(
        uuid: String, body: Map<String, Any?>,
    ): Pair<DocDetail, String?> =
        ApiClient.callWithMessage(session, DocDetail::class.java, "POST",
            "$base/$uuid/deposit-invoice", body = body)

    suspend fun finalInvoice(uuid: String): Pair<DocDetail, String?> =
        ApiClient.callWithMessage(session, DocDetail::class.java, "POST",
            "$base/$uuid/final-invoice", body = emptyMap<String, Any>())

    /**
     * The whole line list is sent in one PATCH together with expectedUpdatedAt, which stays null
     * unless the caller passes it.
     */
    suspend fun patchLines(
        uuid: String,
        lines: List<DocLineInput>,
        expectedUpdatedAt: String? = null,
    ): DocDetail =
        ApiClient.call(session, DocDetail::class.java, "PATCH", "$base/$uuid/lines",
            body = DocLinesBody(lines, expectedUpdatedAt))

    suspend fun searchProducts(q: String): List<DocPimHit> =
        ApiClient.call<DocPimHits>(session, DocPimHits::class.java, "GET", "$base/products/search",
            mapOf("q" to q, "limit" to "25")).items ?: emptyList()

    /**
     * A response without blocks yields an empty list.
     */
    suspend fun mentions(type: String): List<DocMentionBlock> =
        ApiClient.call<DocMentions>(session, DocMentions::class.java, "GET", "$base/mentions",
            mapOf("type" to type)).blocks ?: emptyList()

    // ---- Achats : facture fournisseur entrante ----

    suspend fun scanBuying(bytes: ByteArray, mime: String, filename: String): BuyingScanResult =
        ApiClient.uploadRoot(
            session, BuyingScanResult::class.java, "$base/buying/scan",
            listOf(com.renmefen.mobile.data.UploadFile("pdf", filename, bytes, mime)),
        )

    suspend fun createBuying(
        fields: Map<String, String>, file: Triple<ByteArray, String, String>?,
    ): DocDetail {
        // Judging by how scanBuying builds its UploadFile (field, filename, bytes, mime), the
        // triple is (bytes, mime, filename). A null file sends the fields with no file part.
        val files = file?.let {
            listOf(com.renmefen.mobile.data.UploadFile("pdf_file", it.third, it.first, it.second))
        } ?: emptyList()
        val ack = ApiClient.uploadAck(session, "$base/buying", files, fields)
        // The acknowledgement carries only the new uuid, so the document is loaded with a second
        // request. If the uuid is missing, ApiException "EMPTY" is thrown, even though the server
        // has already accepted the upload.
        return detail(ack.uuid ?: throw com.renmefen.mobile.data.ApiException(
            "EMPTY", "Réponse du serveur incomplète (uuid manquant)."))
    }

    /**
     * Pairs the document reloaded after a buying action with the optional message from the
     * acknowledgement.
     */
    data class BuyingActionResult(val detail: DocDetail, val message: String?)

    suspend fun approveBuying(uuid: String): BuyingActionResult {
        /**
         * The action and the reload are two separate requests. If detail() throws, the approval
         * has already been sent.
         */
        val ack = ApiClient.callAck(session, "POST", "$base/$uuid/buying/approve")
        return BuyingActionResult(detail(uuid), ack.message)
    }

    suspend fun unapproveBuying(uuid: String): BuyingActionResult {
        val ack = ApiClient.callAck(session, "POST", "$base/$uuid/buying/unapprove")
        return BuyingActionResult(detail(uuid), ack.message)
    }

    suspend fun refuseBuying(uuid: String, reason: String): BuyingActionResult {
        // The refusal reason travels as the "reason" field, and the result is reloaded like
        // approve and unapprove.
        val ack = ApiClient.callAck(session, "POST", "$base/$uuid/buying/refuse",
            mapOf("reason" to reason))
        return BuyingActionResult(detail(uuid), ack.message)
    }

    suspend fun storeBuyingPayment(
        uuid: String, date: String, amount: Double, method: String,
        proofs: List<com.renmefen.mobile.data.UploadFile>,
    ): DocDetail {
        // Same two-decimal Locale.US formatting as recordPaymentWithProofs. There is no reference
        // or notes field here.
        val fields = mapOf("date" to date, "amount" to String.format(
            Locale.US, "%.2f", amount), "method" to method)
        // The acknowledgement is ignored, and the returned state comes from the detail() reload.
        ApiClient.uploadAck(session, "$base/$uuid/buying/payments", proofs, fields)
        return detail(uuid)
    }

    suspend fun destroyBuyingPayment(uuid: String, paymentId: Long): DocDetail {
        // The acknowledgement is ignored, and the payment's removal is seen through the reloaded
        // detail.
        ApiClient.callAck(session, "DELETE", "$base/$uuid/buying/payments/$paymentId")
        return detail(uuid)
    }

    /**
     * Only the server message, possibly null, is returned. No document is reloaded, so callers
     * must fetch it again to see the new visibility.
     */
    suspend fun setPortalVisible(uuid: String, visible: Boolean): String? {
        val ack = ApiClient.callAck(session, "PATCH", "$base/$uuid/portal-visibility",
            mapOf("portal_visible" to visible))
        return ack.message
    }
}
