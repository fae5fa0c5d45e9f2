/*
 * Builds the edit and delete entries of a vehicle's dropdown menu. Each entry appears only when
 * its permission flag is set, so with both flags false the menu has no items. A click closes the
 * menu through menuOpen and raises one caller-owned flag: editing for edit, confirmDelete for
 * delete. VehicleDeleteConfirmButton later clears confirmDelete. The caller reads these
 * MutableState holders to react; nothing here talks to data.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Dropdown menu content with the edit and delete entries for a vehicle.
 */
@Composable
internal fun VehicleDetailMenuItems(
    canEdit: Boolean,
    canDelete: Boolean,
    menuOpen: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
        if (canEdit) {
            // onClick is remembered without keys, so each entry keeps the state holders captured
            // on its first composition.
            DropdownMenuItem(
                            text = { Text("Modifier") },
                            onClick = remember {
                            {
                                    // Both writes run in the same click handler, so the next
                                    // recomposition sees the menu closed and edit mode on
                                    // together.
                                    menuOpen.value = false
                                    editing.value = true
                                }
                        },
                            leadingIcon = { Icon(Icons.Filled.Edit, null) },
                        )
        }
        if (canDelete) {
            DropdownMenuItem(
                            text = { Text("Supprimer") },
                            onClick = remember {
                            {
                                    menuOpen.value = false
                                    // Opens the confirmation step instead of deleting directly.
                                    confirmDelete.value = true
                                }
                        },
                            leadingIcon = { Icon(Icons.Filled.Delete, null) },
                        )
        }
}
