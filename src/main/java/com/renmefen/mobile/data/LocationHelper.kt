/*
 * Reports location permission, gets a one-shot position and can attach a geocoded address. The
 * current position is awaited for at most 15 s, and the last known position is used if none
 * arrives. The composable side keeps one pending CompletableDeferred in a one-slot array. Both the
 * permission launcher's result callback and the provider's request lambda read and write that
 * slot. A new request completes any older pending one with false before taking its place.
 */
package com.renmefen.mobile.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Permission de localisation et position ponctuelle ([LocationManager]), adresse en option. */
object LocationHelper {
    /**
     * Either FINE or COARSE is enough, so a coarse-only grant still counts as permission.
     */
    fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Une position maintenant (15 s au plus, sinon la dernière connue), ou null sans permission ni
     * fournisseur. Avec [geocode], l'adresse trouvée par le géocodeur est jointe.
     */
    @SuppressLint("MissingPermission")
    suspend fun fix(context: Context, geocode: Boolean = true): GeoFix? {
        if (!hasPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // GPS is preferred, then network. If neither provider is enabled, no fix is attempted.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        // A timeout gives null, and the callback may also resume with null. Both cases fall back
        // to the last known location, and then to null.
        val loc: Location = withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                // When the coroutine is cancelled, for example by the timeout, the platform
                // request is cancelled too.
                cont.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(lm, provider, signal, ContextCompat.getMainExecutor(context)) {
                    cont.resume(it)
                }
            }
        } ?: lm.getLastKnownLocation(provider) ?: return null
        // The Geocoder call blocks, so it runs on IO. Any exception only leaves the address null;
        // the fix is still returned.
        val address = if (!geocode) null else withContext(Dispatchers.IO) {
            runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.FRANCE).getFromLocation(loc.latitude, loc.longitude, 1)
                    ?.firstOrNull()?.getAddressLine(0)
            }.getOrNull()
        }
        return GeoFix(loc.latitude, loc.longitude, address)
    }
}

/**
 * Helper composable : remonte un fournisseur qui demande à l'exécution les
 * permissions de localisation FINE/COARSE et complète la demande en cours
 * avec le résultat (accordé si au moins une permission l'est).
 */
@Composable
fun rememberGeoFixProvider(): GeoFixProvider {
    val context = LocalContext.current
    // The array is kept across recompositions and is changed in place by both lambdas.
    val pending = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = results.values.any { it } || LocationHelper.hasPermission(context)
        pending[0]?.complete(granted)
        pending[0] = null
    }
    return remember(context) {
        GeoFixProvider(context) { deferred ->
            pending[0]?.complete(false)
            pending[0] = deferred
            try {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } catch (e: Exception) {
                // If launching throws, the caller gets false and the slot is freed.
                deferred.complete(false)
                pending[0] = null
            }
        }
    }
}
