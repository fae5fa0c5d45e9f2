package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** One customer search match. */
@JsonClass(generateAdapter = false)
data class DocCustomerHit(
    val id: Long,
    val name: String? = null,
    val city: String? = null,
    val email: String? = null,
)
