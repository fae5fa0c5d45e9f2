/*
 * Project reference read from JSON; each field is optional and defaults to null.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocProjectRef(
    val id: Long? = null, val uuid: String? = null,
    val code: String? = null, val name: String? = null,
)
