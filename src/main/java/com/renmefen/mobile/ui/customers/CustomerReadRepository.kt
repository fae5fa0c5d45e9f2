/*
 * Reads and updates a customer's detail sections over the mobile API, one suspend call per
 * section. Each method builds a path from base, the customer uuid and a section suffix, then
 * passes it to ApiClient.call with the session, the expected response class and the HTTP verb.
 * sendEmail instead goes through sendWithMailAttachments and keeps only the first element of its
 * result. The list readers unwrap a list field, while the tab, commercial, stats and email readers
 * return the whole decoded object. The class holds only the session and base, so the methods have
 * no required call order.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.MailAttachmentItem
import com.renmefen.mobile.ui.components.sendWithMailAttachments

/**
 * Lectures des sections du detail client (read-only). Une liste absente de la
 * reponse devient une liste vide ; les erreurs d'appel remontent a l'appelant.
 */
class CustomerReadRepository(private val session: SessionStore.Session) {
    /**
     * Relative prefix with no leading or trailing slash; every path appends "/" plus a suffix,
     * e.g. "api/v1/mobile/customers/abc/notes" for uuid "abc".
     */
    private val base = "api/v1/mobile/customers"

    /**
     * Only a null items field becomes an empty list; a failed call throws instead of returning an
     * empty list.
     */
    suspend fun contacts(uuid: String): List<CustomerContact> =
        ApiClient.call<CustomerContactsList>(session, CustomerContactsList::class.java, "GET",
            "$base/$uuid/contacts", emptyMap(), null).items ?: emptyList()

    suspend fun addresses(uuid: String): List<CustomerAddress> =
        ApiClient.call<CustomerAddressesList>(session, CustomerAddressesList::class.java, "GET",
            "$base/$uuid/addresses", emptyMap(), null).items ?: emptyList()

    suspend fun notes(uuid: String): List<CustomerNote> =
        ApiClient.call<CustomerNotesList>(session, CustomerNotesList::class.java, "GET",
            "$base/$uuid/notes", emptyMap(), null).items ?: emptyList()

    suspend fun bankAccounts(uuid: String): List<CustomerBankAccount> =
        ApiClient.call<CustomerBankList>(session, CustomerBankList::class.java, "GET",
            "$base/$uuid/bank-accounts", emptyMap(), null).items ?: emptyList()

    // Onglets — renvoient la reponse complete, pas seulement la liste.
    suspend fun contactsTab(uuid: String): CustomerContactsList =
        ApiClient.call(session, CustomerContactsList::class.java, "GET",
            "$base/$uuid/contacts", emptyMap(), null)

    /**
     * Requests the same URL as addresses(), but exposes the full response rather than just items.
     */
    suspend fun addressesTab(uuid: String): CustomerAddressesList =
        ApiClient.call(session, CustomerAddressesList::class.java, "GET",
            "$base/$uuid/addresses", emptyMap(), null)

    suspend fun notesTab(uuid: String): CustomerNotesList =
        ApiClient.call(session, CustomerNotesList::class.java, "GET",
            "$base/$uuid/notes", emptyMap(), null)

    // Groupes de client
    suspend fun allGroups(): List<CustomerGroup> =
        ApiClient.call<CustomerGroupsList>(session, CustomerGroupsList::class.java, "GET",
            "$base/groups", emptyMap(), null).items ?: emptyList()

    /**
     * Sends group_id in the body and reads the groups field, not items, from CustomerGroupsList; a
     * null groups yields an empty list.
     */
    suspend fun attachGroup(uuid: String, groupId: Long): List<CustomerGroup> =
        ApiClient.call<CustomerGroupsList>(session, CustomerGroupsList::class.java, "POST",
            "$base/$uuid/groups", emptyMap(), mapOf("group_id" to groupId)).groups ?: emptyList()

    /**
     * The group id goes in the path and no body is sent; the result is read from groups like
     * attachGroup.
     */
    suspend fun detachGroup(uuid: String, groupId: Long): List<CustomerGroup> =
        ApiClient.call<CustomerGroupsList>(session, CustomerGroupsList::class.java, "DELETE",
            "$base/$uuid/groups/$groupId", emptyMap(), null).groups ?: emptyList()

    // Bloc commercial / finance
    suspend fun commercial(uuid: String): CustomerCommercial =
        ApiClient.call(session, CustomerCommercial::class.java, "GET",
            "$base/$uuid/commercial", emptyMap(), null)

    /**
     * period goes in the map argument rather than the path or body.
     */
    suspend fun purchaseStats(uuid: String, period: String): CustomerPurchaseStats =
        ApiClient.call(session, CustomerPurchaseStats::class.java, "GET",
            "$base/$uuid/purchase-stats", mapOf("period" to period), null)

    // Email au tiers
    suspend fun emailData(uuid: String): CustomerEmailData =
        ApiClient.call(session, CustomerEmailData::class.java, "GET",
            "$base/$uuid/email-data", emptyMap(), null)

    /** Les valeurs nulles de [body] sont retirees ; les pieces jointes
        [attachments] partent avec le message via sendWithMailAttachments. */
    @Throws(ApiException::class)
    suspend fun sendEmail(uuid: String, body: Map<String, Any?>,
                          attachments: List<MailAttachmentItem> = emptyList()): CustomerEmailResult =
        sendWithMailAttachments<CustomerEmailResult>(session, CustomerEmailResult::class.java,
            "$base/$uuid/send-email", body.filterValues { it != null }, attachments).first
}
