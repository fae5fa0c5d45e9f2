/*
 * Nullable per-day unread counts for messages and notifications, a Moshi model without a generated
 * adapter.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DayUnread(
    val messages: Int? = null,
    val notifications: Int? = null,
)
