package com.renmefen.mobile.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

// Élément personnalisable : identifiant, libellé, description facultative,
// icône et indicateur de verrouillage.
internal data class CustomItem(
    val id: String, val label: String, val description: String? = null,
    val icon: androidx.compose.ui.graphics.vector.ImageVector, val locked: Boolean = false)
