/*
 * Wraps the personal-information HTTP endpoints for one session: loading the page, submitting
 * change requests as JSON or as multipart with attachments, and cancelling a request. Each method
 * hands ApiClient the session, the class to decode into, and a path under one shared base.
 */
package com.renmefen.mobile.ui.personalinfo

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile

class PersonalInfoRepository(private val session: SessionStore.Session) {
    private val base = "api/v1/mobile/hr/personal-info"

    suspend fun page(): PersonalInfoPage =
        ApiClient.call(session, PersonalInfoPage::class.java, "GET", base, emptyMap(), null)

    /** Soumission : JSON. */
    @Throws(ApiException::class)
    suspend fun submit(body: Map<String, Any?>): Pair<PiRequestEnvelope, String?> =
        ApiClient.callWithMessage(session, PiRequestEnvelope::class.java, "POST", "$base/requests", body)

    /** Soumission bancaire : multipart (fields + fichiers joints). */
    @Throws(ApiException::class)
    suspend fun submitBank(
        fields: List<Pair<String, String>>,
        files: List<UploadFile>,
    ): Pair<PiRequestEnvelope, String?> =
        ApiClient.callMultipart(session, PiRequestEnvelope::class.java, "$base/requests", fields, files)

    /**
     * The uuid goes through PersonalInfoLogic.safeUuid before it is placed in the cancel path.
     */
    suspend fun cancel(uuid: String): PiRequestEnvelope =
        ApiClient.call(session, PiRequestEnvelope::class.java, "POST",
            "$base/requests/${PersonalInfoLogic.safeUuid(uuid)}/cancel", emptyMap(), null)
}
