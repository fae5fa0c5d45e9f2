package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiIdempotency
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.PickedFile
import kotlinx.coroutines.withContext

/**
 * Every request in this repository uses the session given at construction.
 */
class ExpenseQuickRepository(private val session: SessionStore.Session) {

    /** Envoi multipart vers api/v1/mobile/hr/expenses/quick, sous la clé
     *  d'idempotence [key]. [fields] accompagne les justificatifs. */
    suspend fun send(key: String, files: List<PickedFile>, fields: Map<String, String>): ExpenseDetail =
        withContext(ApiIdempotency(key)) {
            // The idempotency key reaches ApiClient only through the coroutine context set by
            // withContext. Resending the same entry under the same key lets the server recognise
            // the retry.
            ApiClient.upload(session, ExpenseDetail::class.java, "api/v1/mobile/hr/expenses/quick",
                ExpenseQuick.uploadFiles(files), fields)
        }

    /** PATCH review : complète le montant de la ligne, renvoie le détail à jour. */
    suspend fun completeAmount(noteId: Long, lineId: Long, amount: Double): ExpenseDetail =
        ApiClient.call(
            session = session,
            type = ExpenseDetail::class.java,
            method = "PATCH",
            path = "api/v1/mobile/hr/expenses/$noteId/lines/$lineId/review",
            body = ApiClient.jsonBodyMapWithNulls(ExpenseQuick.reviewBody(amount)),
        )
}
