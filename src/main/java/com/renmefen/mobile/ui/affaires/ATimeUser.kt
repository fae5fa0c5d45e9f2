/*
 * Minimal user reference held in a time entry's user field.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ATimeUser(
    val id: Long? = null,
    val name: String? = null,
)
