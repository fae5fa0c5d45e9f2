/*
 * Describes an object by type, ids, label and url; fields holds arbitrary values keyed by name,
 * and every field is nullable.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewObjectDto(
    val type: String? = null,
    val id: Long? = null,
    val uuid: String? = null,
    val number: String? = null,
    val label: String? = null,
    val url: String? = null,
    val fields: Map<String, Any?>? = null,
)
