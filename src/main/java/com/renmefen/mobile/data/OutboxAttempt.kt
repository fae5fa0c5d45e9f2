package com.renmefen.mobile.data

/** Result of one replay attempt. */
sealed class OutboxAttempt {
    /** Accepted by the server. */
    object Sent : OutboxAttempt()

    /** Accepted by the server, carrying the version it returned. */
    data class SentWithVersion(val version: String) : OutboxAttempt()

    /** Conflict, captured for manual resolution. */
    data class Conflict(val message: String?, val conflict: OutboxConflict?) : OutboxAttempt()

    /** Stopped for [reason]; the entry is kept. */
    data class Keep(val reason: OutboxStop, val message: String?) : OutboxAttempt()

    /** Rejected by the server with [status]. */
    data class Rejected(val status: Int, val message: String?) : OutboxAttempt()

    /** Server error with [status]. */
    data class ServerError(val status: Int, val message: String?) : OutboxAttempt()
}
