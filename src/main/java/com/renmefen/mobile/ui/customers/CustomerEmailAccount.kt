/*
 * Moshi-decoded email account: id has no default, while label and is_default may be absent.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerEmailAccount(
    val id: Long,
    val label: String? = null,
    @Json(name = "is_default") val isDefault: Boolean? = null,
)
