package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.InputStream

/**
 * A durable queue of unsent requests, persisted to the device so that
 * writes made with no or lost connection survive app restarts.
 *
 * Pure Kotlin (no Android API): the storage is injected. [now] is injected
 * for the same reason.
 *
 * Every mutation is **synchronous**: it reads/modifies/writes the store
 * under an internal lock, in the caller's thread. A store failure
 * -> [OutboxStorageException]. Exception: an unreadable *transient* queue
 * blocks WITHOUT overwriting; only permanent corruption is "set aside" to a
 * backup, and [storageNotice] then tells that those submissions will not be
 * sent. The observer (`onChange`) is notified from the same thread, after the
 * successful write, so it cannot see a state that was not saved.
 *
 * @param maxMediaBytes Read at **insertion** time (enqueueMedia) rather than
 *   captured at construction: the ceiling applied is the one current when
 *   reading, even if it was updated via the process's [mediaLimitBytes].
 */
class OutboxQueue(
    private val store: OutboxStore,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val blobs: OutboxBlobStore? = null,
    private val maxMediaBytes: () -> Long = { mediaLimitBytes },
) {
    /** Cache loaded once from the store, in memory. */
    private var cache: MutableList<OutboxItem>? = null

    /** Change observer: full list (synchronous notification). */
    var onChange: ((List<OutboxItem>) -> Unit)? = null

    /** Optional alert to display (e.g. set-aside read failure). */
    @Volatile
    var storageNotice: String? = null
        private set

    private val adapter: JsonAdapter<List<OutboxItem>> =
        ApiFactory.moshi.adapter(
            Types.newParameterizedType(List::class.java, OutboxItem::class.java),
        )

    private val lock = Any()

    /** Serializes replays. */
    private val replayMutex = Mutex()

    // Once `cache` is set, the store is never read again for the life of this instance. A
    // transient failure throws before `cache` is assigned, so the next call retries the read.
    // `return` inside the inline `run` leaves `loaded()` itself.
    private fun loaded(): MutableList<OutboxItem> = cache ?: run {
        // `OutboxReadException` must be caught before `Exception`. Any other exception counts as
        // transient: it blocks, and nothing is set aside.
        val raw = try {
            store.read()
        } catch (e: OutboxReadException) {
            // A TRANSIENT read failure must not be mistaken for corruption and
            // overwritten: we block WITHOUT touching the store, the problem
            // can go away.
            if (!e.permanent) {
                storageNotice = "File d'envois illisible pour l'instant (stockage chiffré de l'appareil indisponible) : rien ne peut être enregistré hors ligne. Relancez l'application."
                throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
            }
            // A permanent read failure is handled like a parse failure: set aside, then start
            // empty.
            return setAsideAndReset()
        } catch (e: Exception) {
            // Any other read exception: treated like an unreadable queue.
            storageNotice = "File d'envois illisible pour l'instant (stockage chiffré de l'appareil indisponible) : rien ne peut être enregistré hors ligne. Relancez l'application."
            throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
        }
        // A null read means nothing is stored, which gives an empty queue. Non-null text that
        // fails to parse, or that parses to JSON null, is set aside. Null elements are dropped.
        val parsed: MutableList<OutboxItem> = raw?.let {
            runCatching { adapter.fromJson(it) }
                .getOrNull()
                ?.filterNotNull()
                ?.toMutableList()
        } ?: if (raw == null) {
            mutableListOf()
        } else {
            // REAL corruption (parse failure):
            // "set aside" (backup) rather than overwriting, then reset.
            return setAsideAndReset()
        }
        cache = parsed
        // A successful load clears only the transient notice. The set-aside notice stays for the
        // life of this instance, because `loaded()` never runs again once `cache` is set.
        if (storageNotice == "File d'envois illisible pour l'instant (stockage chiffré de l'appareil indisponible) : rien ne peut être enregistré hors ligne. Relancez l'application.") storageNotice = null
        parsed
    }

    /** TRUE corruption: we set the file aside as a backup and restart blank.
     *  If [OutboxStore.setAside] fails, this throws before anything is
     *  reset: the caller treats the queue as unreadable. */
    private fun setAsideAndReset(): MutableList<OutboxItem> {
        // The file is set aside before anything is reset. If this fails, the unreadable data is
        // still in place and no empty queue overwrites it.
        try {
            store.setAside()
        } catch (e: Exception) {
            // `cache` stays null here, so the next access reads the store again and retries the
            // set-aside.
            storageNotice = "File d'envois illisible pour l'instant (stockage chiffré de l'appareil indisponible) : rien ne peut être enregistré hors ligne. Relancez l'application."
            throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
        }
        storageNotice = "Une file d'envois illisible a été mise de côté sur l'appareil (rien n'a été effacé). Les envois qu'elle contenait ne partiront pas : contactez le support pour les récupérer."
        val fresh = mutableListOf<OutboxItem>()
        cache = fresh
        return fresh
    }

    /** Mutation step: loads, modifies, writes (store first), then
     *  updates the cache and triggers `onChange` in the same thread.
     *  Store failure -> [OutboxStorageException], cache unchanged. */
    private inline fun <R> mutate(block: (MutableList<OutboxItem>) -> R): R = synchronized(lock) {
        // Works on a copy: if the write fails, `cache` still holds the last saved list.
        val list = loaded().toMutableList()
        val result = block(list)
        try {
            // An empty queue clears the store instead of writing an empty JSON array.
            if (list.isEmpty()) store.clear() else store.write(adapter.toJson(list))
        } catch (e: Exception) {
            throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
        }
        cache = list
        // The observer gets its own copy, not the list kept as cache.
        onChange?.invoke(list.toList())
        result
    }

    /** Like [mutate], but a storage failure stays *internal*: returns `null`
     *  and no callback receives an unsaved state. */
    private inline fun <R> tryMutate(block: (MutableList<OutboxItem>) -> R): R? = try {
        // Also catches a failed load, since `loaded()` throws OutboxStorageException too.
        // Exceptions thrown by `block` itself propagate.
        mutate(block)
    } catch (e: OutboxStorageException) {
        null
    }

    // An unreadable queue reads as empty, the same as having no items.
    fun all(): List<OutboxItem> = synchronized(lock) {
        try {
            loaded().toList()
        } catch (e: OutboxStorageException) {
            // Unread queue: no submissions to display for the moment.
            emptyList()
        }
    }

    /** Items of one session only (account + tenant), in
     *  insertion order. Replay goes through here: switching to another
     *  session never causes someone else's data to be sent. */
    fun forContext(accountId: String, tenantUuid: String?): List<OutboxItem> =
        all().filter { it.accountId == accountId && it.tenantUuid == tenantUuid }

    /** Enqueues (idempotent on [OutboxItem.id]: no duplicate on retry).
     *  Throws [OutboxStorageException] if the queue cannot be saved. */
    fun enqueue(item: OutboxItem): Unit = synchronized(lock) {
        val list = loaded().toMutableList()
        // A repeated id keeps the item already queued. The store is still rewritten and `onChange`
        // still fires.
        if (list.none { it.id == item.id }) list.add(item)
        try {
            if (list.isEmpty()) store.clear() else store.write(adapter.toJson(list))
        } catch (e: Exception) {
            throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
        }
        cache = list
        onChange?.invoke(list.toList())
    }

    /**
     * Bytes currently queued **across all sessions** (device-wide): we read
     * [all] rather than [forContext] because the device's disk is global.
     */
    fun mediaBytes(): Long = all().sumOf { it.media?.size ?: 0L }

    /** Queues a binary: bits streamed into the blob store, metadata into the queue.
     *  Counting and admission are done inside a single lock, so two
     *  simultaneous calls cannot both pass the limits. On failure nothing
     *  intermediate is kept (partial blob erased).
     *  @throws OutboxFullException beyond the per-item ceiling ([maxMediaBytes],
     *   read at insertion time) or the device-wide limits
     *   ([maxMediaBytes] in total, [MAX_MEDIA_ITEMS] in count). */
    fun enqueueMedia(item: OutboxItem, content: () -> InputStream) {
        val m = requireNotNull(item.media) { "enqueueMedia : élément sans média" }
        val b = requireNotNull(blobs) { "enqueueMedia : aucun stockage de médias" }
        synchronized(lock) {
            // Across ALL sessions (see [mediaBytes]).
            val allMedia = loaded().filter { it.media != null }
            // Read once per call. With the default of 209,715,200 bytes (200 × 1024 × 1024), 190
            // MiB queued plus a 15 MiB item gives 205 MiB, which is over 200 MiB, so the item is
            // refused as full. A single 250 MiB item is refused as too big before the totals are
            // checked.
            val limit = maxMediaBytes()
            if (m.size > limit) throw OutboxFullException(OutboxText.mediaTooBig(limit))
            // With 60 media items already queued, the next one is refused whatever its size.
            if (allMedia.size >= MAX_MEDIA_ITEMS ||
                (allMedia.sumOf { it.media?.size ?: 0L } + m.size) > limit
            ) throw OutboxFullException(OutboxText.mediaFull(limit))
            try {
                // The stream is opened only after admission and is closed by `use`. The whole copy
                // runs while the lock is held.
                content().use { b.write(item.id, it) }
            } catch (e: Exception) {
                // A failed cleanup is ignored, so the write failure is the exception rethrown.
                runCatching { b.delete(item.id) }
                throw e
            }
            try {
                // The lock is a JVM monitor and is reentrant, so this nested call does not block.
                // Metadata is saved only once the blob is fully written.
                enqueue(item)
            } catch (e: OutboxStorageException) {
                runCatching { b.delete(item.id) }
                throw e
            }
        }
    }

    /** Binary content, or `null` if already replayed/erased
     *  (or not readable). */
    fun openMedia(id: String): InputStream? = runCatching { blobs?.open(id) }.getOrNull()

    /** Retry of a binary of a **failed** item:
     *  re-armed with the new idempotency key [newKey]. */
    fun retryFailedMedia(id: String, newKey: String) = update(id) {
        // Only failed items that carry media are re-armed. Others are written back unchanged.
        if (it.isFailed && it.media != null) {
            it.copy(
                idempotencyKey = newKey,
                attempts = 0,
                lastError = null,
                state = PENDING,
                httpStatus = null,
                failedAt = null,
            )
        } else {
            it
        }
    }

    /** Conflict resolution: keep the local change and re-arm it as a new
     *  submission under [newKey], based on the server's current version. */
    fun keepMine(id: String, newKey: String) = update(id) {
        // Only conflict items are re-armed. If the conflict holds no server version, `baseVersion`
        // becomes null.
        if (it.isConflict) {
            it.copy(
                // A new submission: new key, zero attempts, no
                // stale `updatedAt`/`httpStatus`.
                idempotencyKey = newKey,
                attempts = 0,
                lastError = null,
                state = PENDING,
                httpStatus = null,
                failedAt = null,
                // Base the relaunch on the CURRENT server version, otherwise
                // it keeps the old one and conflicts again.
                baseVersion = it.conflict?.serverVersion,
                conflict = null,
            )
        } else {
            it
        }
    }

    /** Conflict resolution: keep the SERVER's version, throw
     *  away the local change. */
    fun keepServer(id: String) = dismiss(id)

    /** Removes a submission without replaying it. */
    fun dismiss(id: String) = removeWhere { it.id == id }

    /** Removes the submissions of ONE account. */
    fun purgeAccount(accountId: String) = removeWhere { it.accountId == accountId }

    /** Number of submissions of the account still on the device, including
     *  `failed`/`conflict` ones awaiting action. */
    fun unsentCount(accountId: String): Int = all().count { it.accountId == accountId }

    /** Removes EVERYTHING (queue + all stored media).
     *
     *  The queue is cleared first and the cache emptied before deleting the
     *  media bits; a failing blob deletion is ignored (the orphans are
     *  cleaned up by a later [sweepMedia]). */
    fun purgeAll() = synchronized(lock) {
        // Goes straight to the store without `loaded()`, so it works even when the queue cannot be
        // read. If clearing fails, neither the cache nor the blobs are touched.
        try {
            store.clear()
        } catch (e: Exception) {
            throw OutboxStorageException("Pas de réseau, et la saisie n'a PAS pu être enregistrée sur l'appareil (stockage local indisponible). Réessayez avec du réseau.")
        }
        cache = mutableListOf()
        // Deletes every stored blob, not just those of known items. If listing fails, none are
        // deleted.
        blobs?.let { b ->
            val orphans = runCatching { b.ids() }.getOrDefault(emptySet())
            orphans.forEach { runCatching { b.delete(it) } }
        }
        onChange?.invoke(emptyList())
    }

    /**
     * Blob store ↔ queue CONSISTENCY. Two sides, both idempotent:
     *
     *  1. **Orphan bits** (blob present but no queue item) → removed.
     *  2. **Missing bits** (pending queue item with media but no blob) →
     *     the item becomes `failed` with an explicit message.
     */
    fun sweepMedia() {
        val b = blobs ?: return
        val stored = runCatching { b.ids() }.getOrNull() ?: return
        val known = try {
            synchronized(lock) { loaded().toList() }
        } catch (e: OutboxStorageException) {
            return
        }.filter { it.media != null }.map { it.id }.toSet()
        stored.forEach { if (it !in known) runCatching { b.delete(it) } }
        // The file was lost: don't retry forever, nor silently drop the
        // item. It is marked as failed so it no longer counts as pending,
        // but stays visible for a decision.
        (known - stored).forEach { id ->
            update(id) {
                // Only pending items change, so running the sweep again leaves failed or conflict
                // items as they are.
                if (it.isPending) {
                    it.copy(
                        state = FAILED,
                        lastError = "Fichier introuvable sur l'appareil : impossible de l'envoyer. Retirez-le, puis reprenez la photo ou choisissez à nouveau le fichier.",
                        failedAt = now(),
                    )
                } else {
                    it
                }
            }
        }
    }

    /**
     * Removal, then deletion of the removed items' binary media.
     * The blob is deleted **after** the queue removal was saved: an item
     * that could not be removed (unread/unsaved queue) never loses its
     * binary, and a blob deletion failure is ignored (the orphan bits
     * are cleaned up by [sweepMedia]).
     */
    private fun removeWhere(pred: (OutboxItem) -> Boolean) {
        // `gone` is taken from the same copy that gets saved, so the blobs deleted below match
        // exactly the removed items.
        val gone = tryMutate {
            val gone = it.filter(pred)
            it.removeAll(pred)
            gone
        } ?: return  // queue unread/unsaved: no removal, no binary lost
        // Only items with media own a blob.
        gone.filter { it.media != null }.forEach { runCatching { blobs?.delete(it.id) } }
    }

    /**
     * Replays in order, one replay at a time. [send] returns an explicit
     * outcome [OutboxAttempt]; an exception it throws ends the replay.
     */
    suspend fun replay(
        accountId: String,
        tenantUuid: String?,
        send: suspend (OutboxItem) -> OutboxAttempt,
    ): OutboxReport {
        // Only the Mutex is held across `send`. The queue lock is taken per step, so other
        // mutations can run while a request is in flight.
        return replayMutex.withLock {
            var sent = 0
            var errors = 0
            var conflicts = 0
            // Only the items of the CURRENT session are replayed: other
            // sessions are kept.
            val pendingIds = forContext(accountId, tenantUuid).filter { it.isPending }.map { it.id }
            for (id in pendingIds) {
                // Re-read before each send: the list may change while `send` is suspended (a
                // dismiss or a conflict resolution from the UI). An item that is gone or no longer
                // pending is skipped.
                val item = all().find { it.id == id && it.isPending } ?: continue
                // An exception here leaves the current item unchanged and exits `withLock`, which
                // releases the mutex. Items handled earlier keep their saved state.
                val outcome = send(item)
                when (outcome) {
                    OutboxAttempt.Sent -> {
                        removeWhere { it.id == item.id }
                        sent++
                    }
                    is OutboxAttempt.SentWithVersion -> {
                        removeWhere { it.id == item.id }
                        // Best-effort: the returned version becomes the base
                        // version of the other pending items on the same path
                        // in the same session; a storage failure is ignored.
                        tryMutate { list ->
                            for (i in list.indices) {
                                val it = list[i]
                                // Only items that already carry a `baseVersion` are rebased. Items
                                // queued without one are left alone.
                                if (it.isPending && it.baseVersion != null &&
                                    it.path == item.path &&
                                    it.accountId == item.accountId &&
                                    it.tenantUuid == item.tenantUuid
                                ) {
                                    list[i] = it.copy(baseVersion = outcome.version)
                                }
                            }
                        }
                        sent++
                    }
                    // Conflict = RESOLVABLE STATE, not an error: we keep
                    // the item but mark it so that the user can act on it.
                    // Never auto-deleted.
                    is OutboxAttempt.Conflict -> {
                        // A conflict does not stop the replay: the next pending item is still
                        // sent.
                        update(item.id) {
                            it.copy(
                                attempts = it.attempts + 1,
                                // Without a caller message, a generic one:
                                // never a null `lastError` on a saved conflict.
                                lastError = outcome.message
                                    ?: "Modifié ailleurs entre-temps : rien n'a été écrasé. Choisissez la version à garder.",
                                state = CONFLICT,
                                httpStatus = 409,
                                failedAt = now(),
                                // Never a conflict state with `conflict == null`.
                                conflict = outcome.conflict ?: OutboxConflict(detectedAt = now()),
                            )
                        }
                        conflicts++
                    }
                    is OutboxAttempt.Keep -> {
                        // No useful replay of the rest: we keep everything and STOP.
                        update(item.id) {
                            it.copy(
                                lastError = outcome.message ?: stopLabel(outcome.reason),
                            )
                        }
                        // Non-local return out of `withLock`, which releases the mutex. The item
                        // stays pending, and its `updatedAt` is unchanged.
                        return OutboxReport(sent, errors, outcome.reason, conflicts)
                    }
                    is OutboxAttempt.ServerError -> {
                        // Counted from the snapshot taken before sending. With MAX_SERVER_ERRORS =
                        // 8, failures 1 to 7 keep the item pending and stop the whole replay as
                        // BUSY. The 8th marks it failed, and the replay moves on to the next item.
                        val attempts = item.attempts + 1
                        if (attempts >= MAX_SERVER_ERRORS) {
                            update(item.id) {
                                it.copy(
                                    attempts = attempts,
                                    state = FAILED,
                                    lastError = outcome.message
                                        ?: "Erreur serveur : la demande n'a pas abouti. Réessayez dans un instant.",
                                    httpStatus = outcome.status,
                                    failedAt = now(),
                                )
                            }
                            errors++
                        } else {
                            update(item.id) {
                                it.copy(
                                    attempts = attempts,
                                    lastError = outcome.message
                                        ?: "Erreur serveur : la demande n'a pas abouti. Réessayez dans un instant.",
                                    httpStatus = outcome.status,
                                )
                            }
                            return OutboxReport(sent, errors, OutboxStop.BUSY, conflicts)
                        }
                    }
                    is OutboxAttempt.Rejected -> {
                        update(item.id) {
                            it.copy(
                                attempts = it.attempts + 1,
                                lastError = outcome.message ?: "Refusé par le serveur.",
                                state = FAILED,
                                httpStatus = outcome.status,
                                failedAt = now(),
                            )
                        }
                        // A rejection marks the item failed, and the replay continues.
                        errors++
                    }
                }
            }
            // Reached only when every pending item was tried without a stop.
            OutboxReport(sent, errors, null, conflicts)
        }
    }

    /** Best-effort update of one item: `null` if the queue could not be
     *  read or saved (the previous state is kept). */
    private fun update(id: String, transform: (OutboxItem) -> OutboxItem): Unit? =
        tryMutate { list ->
            val i = list.indexOfFirst { it.id == id }
            // An unknown id changes nothing, but the store is still rewritten and `onChange` still
            // fires.
            if (i >= 0) list[i] = transform(list[i])
        }

    /** Label shown for a replay stop reason. */
    private fun stopLabel(r: OutboxStop): String = when (r) {
        // This `when` is an expression with no `else`, so a new OutboxStop value needs a label
        // here.
        OutboxStop.NETWORK -> "Pas de réseau"
        OutboxStop.UPDATE_REQUIRED ->
            "Mise à jour de l'application requise : les envois sont conservés et partiront après la mise à jour."
        OutboxStop.UNAUTHENTICATED ->
            "Session expirée : reconnectez-vous pour envoyer."
        OutboxStop.BUSY -> "Serveur occupé, nouvel essai plus tard."
    }

    companion object {
        const val PENDING = "pending"
        const val CONFLICT = "conflict"
        const val FAILED = "failed"

        /** Threshold from which a server failure is deemed non-transient. */
        const val MAX_SERVER_ERRORS = 8

        /**
         * DEVICE-WIDE binary queue limit (all sessions / accounts together):
         * 200 MB. Deliberately device-wide: the disk is a global resource —
         * see [mediaBytes].
         */
        const val MAX_MEDIA_BYTES = 200L * 1024 * 1024

        /**
         * Process-wide media ceiling read at insertion time (the default of
         * [maxMediaBytes]), initially [MAX_MEDIA_BYTES].
         */
        @Volatile
        var mediaLimitBytes: Long = MAX_MEDIA_BYTES

        /** Max **number** of media blobs, all sessions combined. */
        const val MAX_MEDIA_ITEMS = 60

        /**
         * Single mapping of an HTTP result (status + error code
         * [errorCode]) → [OutboxAttempt]. `body` (raw JSON of the
         * `409 CONFLICT` response) feeds the [OutboxConflict].
         */
        fun classify(
            status: Int?,
            errorCode: String? = null,
            message: String? = null,
            body: String? = null,
        ): OutboxAttempt = when {
            // No HTTP response at all: network.
            status == null -> OutboxAttempt.Keep(OutboxStop.NETWORK, message)
            // Branch order matters: 502..504 is tested before `status >= 500`, so gateway errors
            // stop the replay as NETWORK instead of counting toward MAX_SERVER_ERRORS.
            status in 200..299 -> OutboxAttempt.Sent
            // Gateway errors: kept as a network stop.
            status in 502..504 -> OutboxAttempt.Keep(OutboxStop.NETWORK, message)
            // Upgrade required: kept until the app is updated.
            status == 426 ->
                OutboxAttempt.Keep(OutboxStop.UPDATE_REQUIRED, message)
            // Session refused: kept until the user logs in again.
            status == 401 ->
                OutboxAttempt.Keep(OutboxStop.UNAUTHENTICATED, message)
            // Rate-limit or account busy: kept, retried later.
            status == 429 -> OutboxAttempt.Keep(OutboxStop.BUSY, message)
            // A 409 with any other error code, or none, matches no branch here and ends in `else`
            // as Rejected, since 409 < 500.
            status == 409 && errorCode == "IN_PROGRESS" ->
                OutboxAttempt.Keep(OutboxStop.BUSY, message)
            // BUSY_RETRY maps to NETWORK, not BUSY, so shouldQueueFirstAttempt queues it.
            // IN_PROGRESS and 429 are not queued on a first attempt.
            status == 409 && errorCode == "BUSY_RETRY" ->
                OutboxAttempt.Keep(OutboxStop.NETWORK, message)
            status == 409 && errorCode == "CONFLICT" ->
                OutboxAttempt.Conflict(message, OutboxConflict.parse(body))
            // Other server failures: counted up to [MAX_SERVER_ERRORS].
            status >= 500 ->
                OutboxAttempt.ServerError(status, message)
            // Any other status = definitive rejection.
            else -> OutboxAttempt.Rejected(status, message)
        }

        /**
         * `true` iff a first attempt ended on a [OutboxStop.NETWORK] or
         * [OutboxStop.UPDATE_REQUIRED] stop.
         */
        fun shouldQueueFirstAttempt(a: OutboxAttempt): Boolean =
            a is OutboxAttempt.Keep &&
                (
                    a.reason == OutboxStop.NETWORK ||
                        a.reason == OutboxStop.UPDATE_REQUIRED
                    )
    }
}
