/*
 * Customer contact details from JSON, where each field is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectCustomer(
    val uuid: String? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null
)
