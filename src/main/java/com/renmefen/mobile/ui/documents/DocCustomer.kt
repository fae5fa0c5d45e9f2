/*
 * Nullable customer name, email and phone, plus a uuid defaulting to null.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocCustomer(
    val name: String?,
    val email: String?,
    val phone: String?,
    val uuid: String? = null,
)
