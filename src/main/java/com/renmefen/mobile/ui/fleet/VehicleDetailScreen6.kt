package com.renmefen.mobile.ui.fleet

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the delete dialog: closes the confirmation and launches the vehicle deletion.
 */
internal class VehicleDetailScreen6(
    private val repo: FleetRepository?,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val nav: NavController,
    private val store: AuthStore,
    private val confirmDelete: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function2<Composer?, Int, Unit> {
    @Composable
    operator override fun invoke(composer: Composer?, changed: Int) {
        // Rebuilt only when repo, scope, uuid, nav or store change; the state holders stay as
        // captured when those keys last changed.
        val onClick: () -> Unit = remember(repo, scope, uuid, nav, store) {
                    click@{
                        // The dialog closes even when repo is null and nothing is launched.
                        confirmDelete.value = false
                        val r = repo ?: return@click
// Runs in scope, so deletion continues after the click returns.
scope.launch(block = VehicleDetailScreen6_1_1_1(r, uuid, nav, store, deleting, error))
                    }
                }
        TextButton(onClick = onClick, content = ComposableSingletonsFleetScreensKt.lambda_3)
    }
}
