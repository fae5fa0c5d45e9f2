/*
 * Holds the entry counts that the dashboard payload nests, split into draft and posted.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcctCounts(
    val entries: Int? = null,
    val draft: Int? = null,
    val posted: Int? = null
)
