/*
 * Holds one document search hit for a project. Only id is required, and total is read through the
 * FlexibleDouble qualifier.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectDocHit(
    val id: Long,
    val text: String? = null,
    @Json(name = "document_number") val documentNumber: String? = null,
    val date: String? = null,
    @FlexibleDouble val total: Double? = null,
    val type: String? = null,
    val customer: String? = null,
)
