package com.renmefen.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A poller's tick interval that backs off while the feed is quiet and resets the moment activity
 * resumes: the interval grows by [factor] on each [idle] up to [maxMs], and [activity] snaps it
 * back to [baseMs] and wakes any in-flight [await] early so a real signal is never delayed by a
 * long backoff.
 */
internal class AdaptiveCadence(
    baseMs: Long,
    maxMs: Long,
    private val factor: Double = 1.5,
) {
    val baseMs: Long = baseMs.coerceAtLeast(1L)
    /**
     * Keeps maxMs at or above baseMs, so coerceIn in idle() never gets an empty range.
     */
    val maxMs: Long = maxMs.coerceAtLeast(this.baseMs)

    @Volatile var currentMs: Long = this.baseMs
        private set

    // Monotonic wake signal — bumped by activity() so an in-flight await() returns early to retick.
    private val wake = MutableStateFlow(0L)

    /** Backoff on an idle tick; capped at [maxMs]. Returns the new interval. */
    fun idle(): Long {
        // With base 1000 and factor 1.5: 1000, 1500, 2250, 3375, then held at maxMs.
        currentMs = (currentMs * factor).toLong().coerceIn(baseMs, maxMs)
        return currentMs
    }

    /** A signal was processed — reset to the fast base cadence immediately. */
    fun activity() {
        val was = currentMs
        currentMs = baseMs
        // Wakes sleepers only when the interval actually shrank; at base there is no longer sleep
        // to cut short.
        if (was > baseMs) wake.value += 1
    }

    /**
     * Sleep for [ms] (or the current interval), but return early if [activity] fires before the
     * interval elapses — so a reset cuts the sleep short. Uses the monotonic clock.
     */
    suspend fun await(ms: Long = currentMs) {
        var deadline = now() + ms
        var seen = wake.value
        while (true) {
            val remaining = deadline - now()
            if (remaining <= 0) return
            val woke = withTimeoutOrNull(remaining) {
                wake.first { it != seen }
            } ?: return // timed out — the backoff elapsed normally
            seen = woke // a reset woke us
            // Cap the next sleep at the fast base so a stream of resets keeps retrying near the base.
            deadline = minOf(deadline, now() + baseMs)
        }
    }

    /**
     * nanoTime is monotonic, so wall-clock changes cannot stretch or skip a sleep.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000L
}
