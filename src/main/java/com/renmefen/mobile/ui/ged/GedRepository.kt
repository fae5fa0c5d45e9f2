/*
 * Wraps the server's mobile media endpoints for one session: browsing, the folder tree, trash,
 * user lookup, file and folder edits, uploads, downloads and external sharing. Each method builds
 * a path under the shared base prefix, plus a query map or a body object, and passes it with the
 * held session to ApiClient. Several methods return only the list field of a wrapper response. The
 * class keeps no state beyond the session and the prefix, so calls need no particular order, but
 * each one is a suspend function and must run in a coroutine.
 */
package com.renmefen.mobile.ui.ged

import android.net.Uri
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile
import java.io.File
import java.time.OffsetDateTime

/** Accès API GED (préfixe {@code api/v1/mobile/media}). */
class GedRepository(val session: SessionStore.Session) {

    private val base = "api/v1/mobile/media"

    suspend fun browse(folderId: Long?, query: String? = null, type: String? = null, page: Int = 1, extra: Map<String, String> = emptyMap()): GedBrowse {
        // Page is always sent; example: browse(null, "", "all") sends only page=1.
        val q = mutableMapOf<String, String>("page" to page.toString()).also { m ->
            folderId?.let { m["folder_id"] = it.toString() }
            if (!query.isNullOrEmpty()) m["q"] = query
            // The value "all" means no filter, so the type key is left out.
            if (type != null && type != "all") m["type"] = type
        }
        // Keys in extra are added last and replace page, folder_id, q or type if they share a
        // name.
        q.putAll(extra)
        return ApiClient.call(session, GedBrowse::class.java, "GET", "$base/browse", q)
    }

    /**
     * Only the tree field of the response is returned.
     */
    suspend fun tree(): List<GedFolder> =
        ApiClient.call<GedTree>(session, GedTree::class.java, "GET", "$base/tree").tree

    suspend fun trash(): List<GedFile> =
        ApiClient.call<GedFiles>(session, GedFiles::class.java, "GET", "$base/trash").files

    suspend fun users(query: String = ""): List<GedUser> =
        ApiClient.call<GedUsers>(session, GedUsers::class.java, "GET", "$base/users", if (query.isEmpty()) emptyMap() else mapOf("q" to query)).users

    suspend fun file(uuid: String): GedFile =
        ApiClient.call(session, GedFile::class.java, "GET", "$base/$uuid")

    suspend fun rename(uuid: String, name: String): GedFile =
        ApiClient.call(session, GedFile::class.java, "PATCH", "$base/$uuid", body = GedRenameBody(name))

    suspend fun update(uuid: String, body: GedFileUpdateBody): GedFile =
        ApiClient.call(session, GedFile::class.java, "PATCH", "$base/$uuid", body = ApiClient.jsonBodyWithNulls(body))

    /**
     * A null folderId is passed to the body as is.
     */
    suspend fun move(uuids: List<String>, folderId: Long?) =
        ApiClient.callVoid(session, "POST", "$base/move", body = GedMoveBody(uuids, folderId))

    /**
     * Differs from trash() only by its argument: it deletes one file at its own path, while
     * forceDelete targets the /force sub-path.
     */
    suspend fun trash(uuid: String) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")

    suspend fun restore(uuid: String): GedFile =
        ApiClient.call(session, GedFile::class.java, "POST", "$base/$uuid/restore")

    suspend fun forceDelete(uuid: String) =
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/force")

    suspend fun createFolder(name: String, parentId: Long?, access: String = "all"): GedFolder =
        ApiClient.call(session, GedFolder::class.java, "POST", "$base/folders", body = GedFolderBody(name, parentId, access, null))

    /**
     * parentId is fixed to null here, so this call cannot move a folder.
     */
    suspend fun updateFolder(id: Long, name: String? = null, access: String? = null, sharedWith: List<Long>? = null): GedFolder =
        ApiClient.call(session, GedFolder::class.java, "PATCH", "$base/folders/$id", body = GedFolderBody(name, null, access, sharedWith))

    suspend fun deleteFolder(id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/folders/$id")

    suspend fun upload(files: List<PendingUpload>, folderId: Long?, geo: GeoFix? = null): List<GedFile> {
        // Every part shares the field name files[], so the server gets them as one array.
        val parts = files.map { UploadFile("files[]", it.name, it.bytes, it.mime) }
        val text = mutableMapOf<String, String>().also { m ->
            folderId?.let { m["folder_id"] = it.toString() }
            // Géoloc GPS + date de prise de vue → photos géolocalisées et datées.
            geo?.let {
                // taken_at is the device clock at upload time, not the capture time, and is set
                // only when a fix is given.
                m += it.toUploadFields()
                m["taken_at"] = OffsetDateTime.now().toString()
            }
        }
        // Folder id, geo fields and taken_at are sent as text fields next to the files.
        return ApiClient.upload<GedFiles>(session, GedFiles::class.java, "$base/upload", parts, text).files
    }

    suspend fun fetchBytes(url: String): ByteArray = ApiClient.fetchBytes(session, url)

    /** Télécharge [url] dans [dest]. */
    suspend fun downloadTo(url: String, dest: File): Long =
        ApiClient.downloadTo(session, url, dest)

    // ---- Partage externe ----------------------------------------

    private fun selectionQuery(fileUuids: List<String>, folderIds: List<Long>): String =
        (fileUuids.map { "file_uuids[]=${Uri.encode(it)}" } + folderIds.map { "folder_ids[]=$it" })
            .joinToString("&")

    /**
     * The selection is appended by hand: file UUIDs are percent-encoded, numeric folder ids are
     * not. With both lists empty, the URL ends in a bare ?.
     */
    suspend fun shareContext(fileUuids: List<String>, folderIds: List<Long>): GedShareContext =
        ApiClient.call(session, GedShareContext::class.java, "GET",
            "$base/share/context?${selectionQuery(fileUuids, folderIds)}")

    /**
     * A missing items field yields an empty list.
     */
    suspend fun searchShareRecipients(q: String): List<GedShareCustomerHit> =
        ApiClient.call<GedShareRecipientsPage>(session, GedShareRecipientsPage::class.java, "GET",
            "$base/share/recipients", mapOf("q" to q)).items ?: emptyList()

    /**
     * Empty id lists and a blank label become null in the body.
     */
    suspend fun createShareLink(fileUuids: List<String>, folderIds: List<Long>, label: String? = null, expiryDays: Int? = null, maxDownloads: Int? = null): GedShareLink =
        ApiClient.call(session, GedShareLink::class.java, "POST", "$base/share/link",
            body = GedShareLinkBody(fileUuids.takeIf { it.isNotEmpty() },
                folderIds.takeIf { it.isNotEmpty() }, label?.takeIf { it.isNotBlank() },
                expiryDays, maxDownloads))

    /**
     * Empty id lists become null in the body, as in createShareLink; mode defaults to auto.
     */
    suspend fun shareByEmail(account: String, to: List<String>, subject: String, body: String, fileUuids: List<String>, folderIds: List<Long>, mode: String = "auto"): GedShareEmailResult =
        ApiClient.call(session, GedShareEmailResult::class.java, "POST", "$base/share/email",
            body = GedShareEmailBody(account, to, subject, body,
                fileUuids.takeIf { it.isNotEmpty() }, folderIds.takeIf { it.isNotEmpty() }, mode))

    suspend fun myShareLinks(): List<GedShareLink> =
        ApiClient.call<GedShareLinks>(session, GedShareLinks::class.java, "GET", "$base/share/links").items

    /**
     * Takes the numeric link id, not a file UUID.
     */
    suspend fun revokeShareLink(id: Long) =
        ApiClient.callVoid(session, "DELETE", "$base/share/links/$id")
}
