/*
 * Wraps a nullable list of MailAccount entries under the JSON key items.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailAccounts(val items: List<MailAccount>? = null)
