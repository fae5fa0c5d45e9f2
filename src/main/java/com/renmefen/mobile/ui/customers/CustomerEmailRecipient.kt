/*
 * Holds one email recipient parsed from JSON.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/**
 * Email is required, while name defaults to null when absent.
 */
@JsonClass(generateAdapter = false)
data class CustomerEmailRecipient(
    val email: String,
    val name: String? = null,
)
