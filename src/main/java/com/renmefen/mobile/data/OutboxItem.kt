/*
 * Holds one queued offline HTTP mutation for an account, with its method, path, optional body and
 * idempotency key, plus retry bookkeeping such as attempts, last error, HTTP status and failure
 * time. The state string drives the flags below, and media and conflict details are optional
 * nested records.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** One queued offline mutation. */
@JsonClass(generateAdapter = false)
data class OutboxItem(
    val id: String,
    val accountId: String,
    val tenantUuid: String?,
    val kind: String,
    val label: String,
    val method: String,
    val path: String,
    val body: String?,
    val idempotencyKey: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
    /** pending | failed | conflict */
    val state: String = "pending",
    val httpStatus: Int? = null,
    val failedAt: Long? = null,
    /** Set when the item carries media. */
    val media: OutboxMedia? = null,
    val baseVersion: String? = null,
    val conflict: OutboxConflict? = null,
) {
    /**
     * Each flag compares the raw state string exactly, so any other value leaves all three false.
     */
    val isPending get() = state == "pending"
    val isFailed get() = state == "failed"
    val isConflict get() = state == "conflict"
    val isMedia get() = media != null
}
