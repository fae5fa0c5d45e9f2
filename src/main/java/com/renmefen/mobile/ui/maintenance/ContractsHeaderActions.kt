/*
 * Draws the header action buttons for the maintenance contracts list and writes user choices into
 * state holders that the caller owns. The class keeps no state of its own. It only reads and
 * updates the MutableState objects it receives, so the caller reacts to changes in flags such as
 * sortMenu, creating, scanning, scannedCode and scanError. The sort dropdown passes the full set
 * of list states to each menu item. The scan button runs the code scanner and stores its result in
 * the same shared states.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Adjust
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.renmefen.mobile.R
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCodeScanner
import com.renmefen.mobile.ui.components.KrmScanOutcome
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/** Header actions: sort dropdown, scan (wave2 only), create and passages navigation IconButtons. */
internal class ContractsHeaderActions(
    private val wave2: Boolean,
    private val store: AuthStore,
    private val scanContext: Context,
    private val nav: NavController,
    private val sortOptions: MutableState<List<ListSortOption>>,
    private val sortMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repo: MaintenanceRepository,
    private val appliedSort: MutableState<String>,
    private val sortKey: MutableState<String>,
    private val loadingMore: MutableState<Boolean>,
    private val items: MutableState<List<MaintContractDto>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val query: MutableState<String>,
    private val mine: MutableState<Boolean>,
    private val counts: MutableState<Map<String, Int>>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val scannedCode: MutableState<String?>,
    private val scanError: MutableState<String?>,
    private val scanning: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension operator, a caller inside a RowScope renders these actions by
     * invoking the instance like a function.
     */
    @Composable
    operator fun RowScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reading the value during composition makes the row recompose when the options
            // change; an empty list hides the sort button entirely.
            val sortOpts = sortOptions.value
            if (sortOpts.isNotEmpty()) {
                Box {
                    IconButton(onClick = { sortMenu.value = true }) { Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.sort_btn)) }
                    // Whether the menu is open is held only in the shared sortMenu flag, so the
                    // button sets it and dismissal clears it.
                    DropdownMenu(expanded = sortMenu.value, onDismissRequest = { sortMenu.value = false }, containerColor = KrmTheme.cardBackground) {
                        // A fixed entry with the default-sort label always comes first, ahead of
                        // the supplied options, and gets the same state holders as they do.
                        MaintContractsSortMenuItem(opt = ListSortOption("", R.string.sort_default), scope, repo, wave2, store, sortMenu, appliedSort, sortKey, loadingMore, items, loading, error, status, query, mine, counts, page, lastPage, listCan)
                        sortOpts.forEach { opt ->
                            MaintContractsSortMenuItem(opt, scope, repo, wave2, store, sortMenu, appliedSort, sortKey, loadingMore, items, loading, error, status, query, mine, counts, page, lastPage, listCan)
                        }
                    }
                }
            }
            // The scan button needs both the wave2 flag and scan rights, checked against the
            // current listCan map on each recomposition.
            if (wave2 && MaintRights.scan(store, listCan.value)) {
                IconButton(onClick = { launchScanner(scanContext, scannedCode, scanError, scanning) }) {
                    Icon(Icons.AutoMirrored.Filled.List, stringResource(R.string.scan_standalone_btn))
                }
            }
            // Unlike scanning, the create button depends only on rights, not on wave2.
            if (MaintCreateRights.contract(store, listCan.value)) {
                // Only raises the flag; whatever observes creating decides what to show.
                IconButton(onClick = { creating.value = true }) { Icon(Icons.Filled.Add, stringResource(R.string.create_contract_title)) }
            }
            // The passages button has no rights check and is always shown.
            IconButton(onClick = { nav.navigate("maintenance/passages") }) {
                Icon(Icons.Filled.Adjust, stringResource(R.string.pas_new_passg))
            }
        }
    }

    /**
     * These parameters shadow the same-named fields; the scan button passes exactly those fields.
     */
    private fun launchScanner(
        context: Context,
        scannedCode: MutableState<String?>,
        scanError: MutableState<String?>,
        scanning: MutableState<Boolean>,
    ) {
        KrmCodeScanner.scan(context) { outcome ->
            when (outcome) {
                is KrmScanOutcome.Code -> {
                    scannedCode.value = outcome.value
                    scanError.value = null
                    // scanning is set to true on both a code and a failure, so an observer of that
                    // flag reacts to either result.
                    scanning.value = true
                }
                is KrmScanOutcome.Failed -> {
                    // A failure clears any earlier code, so the code and error states are never
                    // both set by this method.
                    scannedCode.value = null
                    scanError.value = outcome.message
                    scanning.value = true
                }
                // Cancelling leaves all three states unchanged, so an earlier code or error stays
                // in place.
                KrmScanOutcome.Cancelled -> Unit
            }
        }
    }
}
