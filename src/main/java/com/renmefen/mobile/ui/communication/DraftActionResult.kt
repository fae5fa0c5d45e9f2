/*
 * Approve and reject response; both fields may be absent, defaulting to null.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DraftActionResult(val id: Long? = null, val status: String? = null)
