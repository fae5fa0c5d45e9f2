/*
 * Participant record with a required numeric id; name and role may be null.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgParticipant(val id: Long, val name: String?, val role: String?)
