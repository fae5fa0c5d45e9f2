/*
 * Builds a geo: URI from coordinates or, failing that, a free-text address, and sends it through
 * an app chooser; canOpen applies the same test, so callers can hide the action when open would
 * return false.
 */
package com.renmefen.mobile.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object MapsLauncher {

    fun open(
        context: Context,
        latitude: Double?, longitude: Double?,
        label: String? = null, address: String? = null
    ): Boolean {
        // Returns false with no toast when nothing usable is given.
        val uri = buildGeoUri(latitude, longitude, label, address) ?: return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            context.startActivity(
                Intent.createChooser(intent, "Ouvrir l'itinéraire").apply {
                    // Needed when context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            true
        } catch (e: Exception) {
            // Any failure to start the chooser ends here, not just a missing app.
            Toast.makeText(context, "Aucune application de navigation installée.", Toast.LENGTH_LONG).show()
            false
        }
    }

    fun canOpen(latitude: Double?, longitude: Double?, address: String? = null): Boolean =
        hasCoords(latitude, longitude) || !address.isNullOrBlank()

    // ── Internals ─────────────────────────────────────────────────
    private fun hasCoords(lat: Double?, lng: Double?) =
        lat != null && lng != null && (lat != 0.0 || lng != 0.0)

    private fun buildGeoUri(
        lat: Double?, lng: Double?, label: String?, address: String?
    ): Uri? = when {
        // A pair of exactly (0.0, 0.0) counts as no coordinates, so it falls through to the
        // address.
        hasCoords(lat, lng) -> {
            val q = if (!label.isNullOrBlank())
                "${lat},${lng}(${Uri.encode(label)})"
            else
                "${lat},${lng}"
            Uri.parse("geo:${lat},${lng}?q=${q}")
        }
        // geo:0,0 with a query makes the maps app search for the address.
        !address.isNullOrBlank() ->
            Uri.parse("geo:0,0?q=${Uri.encode(address)}")
        else -> null
    }
}
