/*
 * Describes one action entry: label, icon, a danger flag and a tap callback.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.ui.graphics.vector.ImageVector

data class GedAction(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
