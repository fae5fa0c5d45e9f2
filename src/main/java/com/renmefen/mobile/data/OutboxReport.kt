package com.renmefen.mobile.data

/** The outcome of sending the outbox. */
data class OutboxReport(
    val sent: Int,
    val failed: Int,
    val stoppedBy: OutboxStop?,
    val conflicts: Int = 0,
)
