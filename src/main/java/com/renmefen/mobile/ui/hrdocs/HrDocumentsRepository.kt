/*
 * Fetches the employee's own HR documents one page at a time through ApiClient with the given
 * session, asking for 40 items per page.
 */
package com.renmefen.mobile.ui.hrdocs

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class HrDocumentsRepository(private val session: SessionStore.Session) {
    /** GET api/v1/mobile/hr/documents/mine — le salarié lit ses documents RH. */
    suspend fun mine(page: Int, extra: Map<String, String>): HrDocumentsPage {
        // Entries in extra are added last, so an extra key named page or per_page replaces the
        // default.
        val query = mapOf("page" to page.toString(), "per_page" to "40") + extra
        return ApiClient.call(
            session, HrDocumentsPage::class.java,
            "GET", "api/v1/mobile/hr/documents/mine", query, null,
        )
    }
}
