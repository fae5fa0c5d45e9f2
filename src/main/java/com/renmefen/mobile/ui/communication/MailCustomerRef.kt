package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/** `customer` block of a mail detail. */
@JsonClass(generateAdapter = false)
data class MailCustomerRef(
    val uuid: String? = null,
    val name: String? = null,
)
