/*
 * Downloads a record's chiffrage preview as PDF bytes through ApiClient.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

suspend fun chiffragePreviewPdf(session: SessionStore.Session, base: String, uuid: String, group: Int): ByteArray =
    ApiClient.getBytes(session, "$base/$uuid/chiffrage/preview-pdf",
        mapOf("group" to group.toString(), "layout" to "detail"), "application/pdf, */*;q=0.8")
