package com.renmefen.mobile.data

import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * Shared "find the location for the current action" flow.
 *
 * Asks for the location permission on demand, only when it is not yet granted.
 */
class GeoFixProvider(
    private val context: Context,
    private val requestPermission: (CompletableDeferred<Boolean>) -> Unit,
) {

    fun hasPermission(): Boolean = LocationHelper.hasPermission(context)

    /**
     * Ensure location permission, prompting when it is missing. Returns true only if
     * it is (now) granted; a failed request counts as refused.
     */
    suspend fun ensurePermission(): Boolean {
        if (hasPermission()) return true
        val decision = CompletableDeferred<Boolean>()
        // The callback must complete or cancel this deferred; until then the caller stays
        // suspended.
        requestPermission(decision)
        // A cancelled or failed decision counts as refused instead of throwing.
        return try {
            decision.await()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Take one fix right now. Returns null when the permission was refused,
     * otherwise whatever [LocationHelper.fix] yields.
     *
     * @param geocode when true also resolve a readable address.
     */
    suspend fun fix(geocode: Boolean = true): GeoFix? {
        if (!ensurePermission()) return null
        return LocationHelper.fix(context, geocode)
    }
}
