package com.renmefen.mobile.ui.fleet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Dropdown menu content with the edit and delete entries for a vehicle.
 */
internal class VehicleDetailScreen9_1_3(
    private val canEdit: Boolean,
    private val canDelete: Boolean,
    private val menuOpen: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    @Composable
    operator override fun invoke(menuScope: ColumnScope, composer: Composer?, changed: Int) {
        // Each entry renders only when its flag is true; with both false the menu has no items.
        if (canEdit) {
            // The click lambda is remembered without keys, so it keeps the state holders from the
            // first composition.
            DropdownMenuItem(
                            text = ComposableSingletonsFleetScreensKt.lambda_8,
                            onClick = remember {
                            {
                                    // Closing the menu first leaves only the editor open.
                                    menuOpen.value = false
                                    editing.value = true
                                }
                        },
                            leadingIcon = ComposableSingletonsFleetScreensKt.lambda_9,
                        )
        }
        if (canDelete) {
            DropdownMenuItem(
                            text = ComposableSingletonsFleetScreensKt.lambda_10,
                            onClick = remember {
                            {
                                    menuOpen.value = false
                                    // Only asks for confirmation; nothing is deleted from this
                                    // menu.
                                    confirmDelete.value = true
                                }
                        },
                            leadingIcon = ComposableSingletonsFleetScreensKt.lambda_11,
                        )
        }
    }
}
