/*
 * Models a document linked to a project as Moshi reads it from JSON; every field is nullable with
 * a null default, so any absent key still parses.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectLinkedDocument(
    val uuid: String? = null,
    val id: Long? = null,
    val number: String? = null,
    @Json(name = "document_number") val documentNumber: String? = null,
    val type: String? = null,
    @Json(name = "link_type") val linkType: String? = null,
    val notes: String? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    val status: String? = null,
) {
    /**
     * Falls back from number to documentNumber, then to "Document"; only null falls through, so an
     * empty number is shown as is.
     */
    val label: String get() = number ?: documentNumber ?: "Document"
}
