package com.renmefen.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renmefen.mobile.data.AdaptiveCadence
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Repeatedly calls [block] every [intervalMs] ms, but ONLY while the host screen is `RESUMED`:
 * nothing runs while the app is backgrounded, and (since the loop runs in `repeatOnLifecycle`) the
 * delay is cancelled mid-wait when the lifecycle drops below RESUMED; re-entering RESUMED runs
 * [block] immediately then resumes the cadence. An error per round is routed to the store via
 * [AuthStore.errorText]; when that error is `RATE_LIMITED` or `NETWORK`, the next attempt is backed
 * off exponentially (2×, 4×… the current interval) up to a 300s ceiling, and the first clean round
 * drops the backoff. The block runs inside [ApiCacheBypass].
 *
 * Keyed on the lifecycle owner, [intervalMs] and [keys]: a change cancels and relaunches.
 */
@Composable
fun PollWhileResumed(intervalMs: Long, vararg keys: Any?, block: suspend () -> Unit) {
    val store = LocalAuthStore.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, intervalMs, *keys) {
        // Base and max interval are equal, so the loop waits a flat `intervalMs` between rounds;
        // every round reports no change.
        pollLoop(store, lifecycleOwner, AdaptiveCadence(intervalMs, intervalMs)) {
            block()
            false
        }
    }
}

/**
 * Adaptive-cadence variant: `block` returns whether the data CHANGED; a change reports activity to
 * the [cadence], no change reports idleness. Same lifecycle + error-backoff contract as
 * [PollWhileResumed].
 */
@Composable
internal fun PollAdaptiveWhileResumed(cadence: AdaptiveCadence, vararg keys: Any?, block: suspend () -> Boolean) {
    val store = LocalAuthStore.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, cadence, *keys) {
        pollLoop(store, lifecycleOwner, cadence, block)
    }
}

/**
 * Remembers an [AdaptiveCadence], recreated only when [baseMs], [maxMs] or [keys] change, so a
 * relaunch of the polling effect keeps the cadence's current step.
 */
@Composable
internal fun rememberAdaptiveCadence(baseMs: Long, maxMs: Long, vararg keys: Any?): AdaptiveCadence =
    remember(baseMs, maxMs, *keys) { AdaptiveCadence(baseMs, maxMs) }

/**
 * Shared by [PollWhileResumed] / [PollAdaptiveWhileResumed]: the first resume waits for the cadence
 * before running; each later re-entry marks activity and runs at once. Then the delay-and-run loop
 * continues until the scope cancels.
 */
private suspend fun pollLoop(
    store: AuthStore,
    owner: LifecycleOwner,
    cadence: AdaptiveCadence,
    block: suspend () -> Boolean,
) {
    // Declared outside repeatOnLifecycle, so the backoff state carries over when the screen leaves
    // and re-enters RESUMED.
    var errorDelay = 0L
    // Also survives re-entries, so only the first resume skips the immediate run.
    var firstResume = true
    suspend fun runOnce() {
        try {
            val changed = withContext(ApiCacheBypass) { block() }
            if (changed) cadence.activity() else cadence.idle()
            // Only a clean round clears the backoff. Errors other than RATE_LIMITED or NETWORK
            // leave it unchanged.
            errorDelay = 0L
        } catch (e: CancellationException) {
            // Rethrown before the general catch so that cancellation when the lifecycle drops
            // below RESUMED ends the round instead of being reported through the store as an
            // error.
            throw e
        } catch (e: Exception) {
            store.errorText(e)
            if (e is ApiException && (e.code == "RATE_LIMITED" || e.code == "NETWORK")) {
                // The first backoff doubles the cadence's current delay, and later ones double the
                // previous backoff. For example, with 10 000 ms the waits are 20 000, 40 000, 80
                // 000, 160 000 and then 300 000 ms.
                errorDelay = ((if (errorDelay == 0L) cadence.currentMs else errorDelay) * 2)
                    .coerceAtMost(POLL_BACKOFF_MAX_MS)
            }
        }
    }
    owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        if (!firstResume) {
            // The re-entry counts as activity, so the following wait uses the cadence's activity
            // step.
            cadence.activity()
            runOnce()
        }
        firstResume = false
        while (isActive) {
            // While backed off after an error the error delay overrides the adaptive delay; the
            // first clean round resets it.
            if (errorDelay > 0) delay(errorDelay) else cadence.await()
            runOnce()
        }
    }
}

private const val POLL_BACKOFF_MAX_MS = 300_000L
