/*
 * Holds sync totals for accounts and imported, plus error messages, all optional.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailSyncResult(
    val accounts: Int? = null,
    val imported: Int? = null,
    val errors: List<String>? = null,
)
