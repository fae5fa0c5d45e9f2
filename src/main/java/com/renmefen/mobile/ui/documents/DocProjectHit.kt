package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** [DTO] One project candidate from a project search. */
@JsonClass(generateAdapter = false)
data class DocProjectHit(
    val id: Long,
    val uuid: String? = null,
    val name: String? = null,
    val code: String? = null,
    val status: String? = null,
)
