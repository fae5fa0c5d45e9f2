/*
 * Shows one dropdown item for each sort option and, when one is tapped, closes the menu and
 * reloads the maintenance contract list under that sort. The class holds the list screen's shared
 * MutableState objects and passes them all to a SortReloadAction, which runs in the supplied
 * coroutine scope. Call it as a composable inside a dropdown menu's column.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SortMenuContent(
    private val sortOptionsState: MutableState<List<ListSortOption>>,
    private val scope: CoroutineScope,
    private val repo: MaintenanceRepository,
    private val wave2: Boolean,
    private val store: AuthStore,
    private val sortMenuState: MutableState<Boolean>,
    private val appliedSortState: MutableState<String>,
    private val sortKeyState: MutableState<String>,
    private val loadingMoreState: MutableState<Boolean>,
    private val itemsState: MutableState<List<MaintContractDto>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val mineState: MutableState<Boolean>,
    private val countsState: MutableState<Map<String, Int>>,
    private val pageState: MutableState<Int>,
    private val lastPageState: MutableState<Int>,
    private val listCanState: MutableState<Map<String, Boolean>>
) {
    @Composable
    operator fun invoke(
        dropdownMenuScope: ColumnScope
    ) {

        // Reading sortOptionsState during composition makes the menu recompose whenever the option
        // list is replaced.
        for (option in sortOptionsState.value) {
            // The handler is remembered per option and is rebuilt only when the option, scope,
            // repository, wave2 or store changes. The MutableState fields are read when the item
            // is clicked, so they always give current values without being keys.
            val onClick = remember(
                option,
                scope,
                repo,
                wave2,
                store
            ) {
                {
                    sortMenuState.value = false
                    // Reload only when a sort other than the applied one is picked
                    if (option.key != appliedSortState.value) {
                        // The picked key is stored before the reload is launched, so sortKeyState
                        // already holds it when the action runs.
                        sortKeyState.value = option.key
                        val action = SortReloadAction(
                            repo,
                            wave2,
                            store,
                            loadingMoreState,
                            itemsState,
                            loadingState,
                            errorState,
                            statusState,
                            sortKeyState,
                            queryState,
                            mineState,
                            countsState,
                            pageState,
                            lastPageState,
                            sortOptionsState,
                            appliedSortState,
                            listCanState
                        )
                        // launch returns at once, so the click handler does not wait for the
                        // reload. appliedSortState is not changed here; it is only handed to the
                        // action.
                        scope.launch(block = action)
                    }
                }
            }
            // The trailing icon reads appliedSortState, so the mark on the applied option follows
            // that state rather than the pending sort key.
            DropdownMenuItem(
                text = { SortOptionLabel(option = option) },
                onClick = onClick,
                trailingIcon = { SortOptionIcon(option, appliedSortState) }
            )
        }
    }
}
