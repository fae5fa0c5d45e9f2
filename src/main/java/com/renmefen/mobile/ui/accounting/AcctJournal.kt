package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.JsonClass

/** Journal comptable. */
@JsonClass(generateAdapter = false)
data class AcctJournal(
    val id: Long,
    val code: String? = null,
    val name: String? = null,
)
