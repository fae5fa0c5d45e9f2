/*
 * Wraps a JSON messages array of timeline entries, separators included.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgMessages(val messages: List<MsgMessage>)
