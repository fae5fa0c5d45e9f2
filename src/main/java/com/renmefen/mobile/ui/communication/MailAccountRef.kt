/*
 * Refers to a mail account by optional display name and email only.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailAccountRef(val name: String? = null, val email: String? = null)
