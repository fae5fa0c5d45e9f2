package com.renmefen.mobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.graphics.vector.ImageVector

/** Icônes et glyphes partagés du kit. */
object KrmIcons {
    /** Glyphe « information », à placer dans un texte. */
    const val INFO = "ℹ️"

    val Save: ImageVector get() = Icons.Filled.Save
}
