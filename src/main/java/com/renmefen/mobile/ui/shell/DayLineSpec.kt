package com.renmefen.mobile.ui.shell

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Ligne de la carte du jour : type, icône, titre, sous-titre facultatif,
// teinte et action facultative au clic.
class DayLineSpec(
    val kind: String,
    val icon: ImageVector,
    val title: String,
    val subtitle: String?,
    val tint: Color,
    val onClick: (() -> Unit)?,
)
