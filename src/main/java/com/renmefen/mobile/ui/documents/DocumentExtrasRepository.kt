/*
 * Wraps the mobile documents endpoints under one base path, passing the session to ApiClient on
 * every request. Each method is a suspend function, so callers must run it from a coroutine.
 */
package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

class DocumentExtrasRepository(private val session: SessionStore.Session) {
        private val base = "api/v1/mobile/documents"

        /**
         * Sends the action name and every uuid together in one POST body.
         */
        suspend fun bulk(action: String, uuids: List<String>): DocBulkResult =
            ApiClient.call(session, DocBulkResult::class.java, "POST", "$base/bulk",
                emptyMap(), mapOf("action" to action, "uuids" to uuids))

        /**
         * A response with null items yields an empty list.
         */
        suspend fun searchProjects(q: String): List<DocProjectHit> =
            ApiClient.call<DocProjectHits>(session, DocProjectHits::class.java, "GET", "$base/projects/search",
                mapOf("q" to q), null).items.orEmpty()

        /**
         * A null projectId is sent as 0 in the request body.
         */
        suspend fun setProject(uuid: String, projectId: Long?): DocDetail =
            ApiClient.call(session, DocDetail::class.java, "PATCH", "$base/$uuid/project",
                emptyMap(), mapOf("project_id" to (projectId ?: 0L)))

        /**
         * The Accept value prefers PDF but also accepts any other type at a lower weight.
         */
        suspend fun facturxPdf(uuid: String): ByteArray =
            ApiClient.getBytes(session, "$base/$uuid/facturx", accept = "application/pdf, */*;q=0.8")

        suspend fun efacture(uuid: String): DocDetail =
            ApiClient.call(session, DocDetail::class.java, "POST", "$base/$uuid/efacture",
                emptyMap(), null)
    }
