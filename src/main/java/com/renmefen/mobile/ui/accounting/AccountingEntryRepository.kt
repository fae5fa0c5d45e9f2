/*
 * Wraps the two accounting-entry endpoints, form options and entry creation, and sends each
 * through ApiClient.call with the held session, under the same accounting path prefix as the read
 * repository.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class AccountingEntryRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/accounting"

    /** Options du formulaire de saisie. */
    suspend fun formOptions(): AcctFormOptions =
        ApiClient.call(session, AcctFormOptions::class.java, "GET", "$base/form-options", emptyMap(), null)

    /** Crée une écriture. */
    suspend fun create(body: Map<String, Any?>): AcctCreated =
        ApiClient.call(session, AcctCreated::class.java, "POST", "$base/entries", emptyMap(), body)
}
