package com.renmefen.mobile.data

/** A notification bubble; [ids] holds the notifications it bundles. */
data class NotifBubble(
    val key: String,
    val ids: List<Long>,
    val levelKey: String,
    val color: String,
    val title: String,
    val body: String?,
    val target: String?,
    val sticky: Boolean,
    val seconds: Int,
    val createdAt: Long,
    val seq: Long = 0,
    /** Several notifications are bundled into this bubble. */
    val grouped: Boolean = false,
    val dismissing: Boolean = false,
)
