/*
 * Options the server offers for a grouped send: candidate documents, email accounts, contacts,
 * default recipients and text, and size limits. Every field is nullable and defaults to null, so
 * missing keys decode without error; max_mb is read through the FlexibleDouble qualifier.
 */
package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocGroupSendContext(
    val documents: List<DocGroupItem>? = null,
    @Json(name = "sendable_count") val sendableCount: Int? = null,
    val accounts: List<DocEmailAccount>? = null,
    @Json(name = "default_account_id") val defaultAccountId: Long? = null,
    val contacts: List<DocContact>? = null,
    @Json(name = "default_to") val defaultTo: List<String>? = null,
    @Json(name = "same_customer") val sameCustomer: Boolean? = null,
    val customers: List<String>? = null,
    val subject: String? = null,
    val body: String? = null,
    @Json(name = "max_documents") val maxDocuments: Int? = null,
    @FlexibleDouble @Json(name = "max_mb") val maxMb: Double? = null,
) {
    /**
     * Null documents give an empty list, and only items whose isSendable is true are kept.
     */
    val sendable: List<DocGroupItem>
        get() = documents.orEmpty().filter { it.isSendable }
}
