/*
 * Describes one document entry in customer email JSON.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/**
 * Only uuid is required; label, type and number default to null.
 */
@JsonClass(generateAdapter = false)
data class CustomerEmailDoc(
    val uuid: String,
    val label: String? = null,
    val type: String? = null,
    val number: String? = null,
)
