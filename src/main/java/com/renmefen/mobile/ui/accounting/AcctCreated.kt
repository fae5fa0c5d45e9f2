/*
 * Carries an entry's id, its status and its entry_number key read into entryNumber, all nullable.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcctCreated(
    val id: Long? = null,
    @Json(name = "entry_number") val entryNumber: String? = null,
    val status: String? = null
)
