package com.renmefen.mobile.data

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CompletableDeferred

/**
 * Helper composable : remonte un fournisseur qui demande à l'exécution les
 * permissions de localisation FINE/COARSE et complète la demande en cours
 * avec le résultat (accordé si au moins une permission l'est).
 */
@Composable
fun rememberGeoFixProvider(): GeoFixProvider {
    val context = LocalContext.current
    // Single slot shared by the launcher callback and the provider; remembered so it survives
    // recomposition.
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
                deferred.complete(false)
                pending[0] = null
            }
        }
    }
}
