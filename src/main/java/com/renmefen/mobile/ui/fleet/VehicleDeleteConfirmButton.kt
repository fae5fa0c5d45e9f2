/*
 * Renders the confirm button of a vehicle delete dialog. On click it first clears the
 * confirmDelete flag, then, if a repository is present, starts deleteVehicle in the caller's
 * coroutine scope. The deleting and error state holders go to deleteVehicle along with
 * markFleetChanged.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the delete dialog: closes the confirmation and launches the vehicle deletion.
 */
@Composable
internal fun VehicleDeleteConfirmButton(
    repo: FleetRepository?,
    scope: CoroutineScope,
    uuid: String,
    nav: NavController,
    store: AuthStore,
    confirmDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
        // The click lambda is rebuilt only when one of these five keys changes, so other
        // recompositions reuse the same instance.
        val onClick: () -> Unit = remember(repo, scope, uuid, nav, store) {
                    click@{
                        confirmDelete.value = false
                        // The flag is cleared before this null check, so a null repo just closes
                        // the confirmation and deletes nothing.
                        val r = repo ?: return@click
scope.launch { deleteVehicle(r, uuid, nav, store, deleting, error, ::markFleetChanged) }
                    }
                }
        TextButton(onClick = onClick) { Text("Supprimer", color = KrmTheme.danger) }
}
