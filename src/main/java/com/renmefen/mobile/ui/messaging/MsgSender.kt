/*
 * Message author embedded in MsgMessage; both id and name may be null.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgSender(val id: Long?, val name: String?)
