/*
 * Wraps customer-management calls to the mobile API, each routed through ApiClient with the
 * SessionStore.Session fixed at construction. Paths are built from base, the customer uuid and,
 * for contacts, addresses and notes, the child id. The three save methods use POST on the
 * collection when the id is null and PATCH on the item otherwise. Deletes go through callVoid with
 * no body and return nothing, and pinning is a separate POST carrying one flag.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore

// Thin suspend wrappers over the /api/v1/mobile/customers API. Creates send only the non-null
// fields; updates send the fields through withNulls.
class CustomerManageRepository(private val session: SessionStore.Session) {

    /**
     * This is a relative path with no leading slash; for uuid "abc" the item path is
     * api/v1/mobile/customers/abc.
     */
    private val base = "api/v1/mobile/customers"

    // ── Customer core ───────────────────────────────────────────────────────
    // Returns the created CustomerDetail.
    suspend fun create(fields: Map<String, Any?>): CustomerDetail =
        ApiClient.call(session, CustomerDetail::class.java, "POST", base, body = fields.filterValues { it != null })

    /**
     * The map is handed whole to jsonBodyMapWithNulls, so, unlike create, null-valued keys are not
     * filtered out before the call.
     */
    suspend fun update(uuid: String, fields: Map<String, Any?>): CustomerDetail =
        ApiClient.call(session, CustomerDetail::class.java, "PATCH", "$base/$uuid", body = ApiClient.jsonBodyMapWithNulls(fields))

    /**
     * callVoid maps no response into a model, so nothing is returned to the caller.
     */
    suspend fun delete(uuid: String) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid")
    }

    // ── Contacts ────────────────────────────────────────────────────────────
    // id == null → create; else partial update.
    suspend fun saveContact(uuid: String, id: Long?, fields: Map<String, Any?>): CustomerAck {
        // Worked case: with id null the call is POST api/v1/mobile/customers/abc/contacts, and
        // with id 7 it is PATCH api/v1/mobile/customers/abc/contacts/7.
        if (id == null) {
            return ApiClient.call(
                session, CustomerAck::class.java, "POST", "$base/$uuid/contacts",
                body = fields.filterValues { it != null },
            )
        }
        return ApiClient.call(
            session, CustomerAck::class.java, "PATCH", "$base/$uuid/contacts/$id",
            body = ApiClient.jsonBodyMapWithNulls(fields),
        )
    }

    suspend fun deleteContact(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/contacts/$id")
    }

    // ── Addresses ───────────────────────────────────────────────────────────
    // id == null → create; else partial update.
    suspend fun saveAddress(uuid: String, id: Long?, fields: Map<String, Any?>): CustomerAck {
        // This uses the same create-or-patch split as saveContact, on the addresses sub-path.
        if (id == null) {
            return ApiClient.call(
                session, CustomerAck::class.java, "POST", "$base/$uuid/addresses",
                body = fields.filterValues { it != null },
            )
        }
        return ApiClient.call(
            session, CustomerAck::class.java, "PATCH", "$base/$uuid/addresses/$id",
            body = ApiClient.jsonBodyMapWithNulls(fields),
        )
    }

    suspend fun deleteAddress(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/addresses/$id")
    }

    // ── Notes ───────────────────────────────────────────────────────────────
    // id == null → create; else update. Pinning goes through pinNote.
    suspend fun saveNote(uuid: String, id: Long?, fields: Map<String, Any?>): CustomerAck {
        // This uses the same create-or-patch split as saveContact, on the notes sub-path.
        if (id == null) {
            return ApiClient.call(
                session, CustomerAck::class.java, "POST", "$base/$uuid/notes",
                body = fields.filterValues { it != null },
            )
        }
        return ApiClient.call(
            session, CustomerAck::class.java, "PATCH", "$base/$uuid/notes/$id",
            body = ApiClient.jsonBodyMapWithNulls(fields),
        )
    }

    suspend fun deleteNote(uuid: String, id: Long) {
        ApiClient.callVoid(session, "DELETE", "$base/$uuid/notes/$id")
    }

    /**
     * Pin and unpin both use this one POST and differ only in the is_pinned value in the body.
     */
    suspend fun pinNote(uuid: String, id: Long, pinned: Boolean): CustomerAck =
        ApiClient.call(
            session, CustomerAck::class.java, "POST", "$base/$uuid/notes/$id/pin",
            body = mapOf("is_pinned" to pinned),
        )
}
