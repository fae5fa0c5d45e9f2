/*
 * Wrapper for a JSON object whose items array holds MsgLinkedItem rows.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgLinkedItems(val items: List<MsgLinkedItem>)
