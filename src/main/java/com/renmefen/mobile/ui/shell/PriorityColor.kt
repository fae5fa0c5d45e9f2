package com.renmefen.mobile.ui.shell

import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.ui.theme.KrmTheme

/** Couleur d'une priorité : urgente en rouge, haute en orange, les autres en gris. */
fun priorityColor(priority: String?): Color = when (priority) {
    "urgent" -> KrmTheme.danger
    "high" -> KrmTheme.warning
    else -> KrmTheme.Gray.g500
}
