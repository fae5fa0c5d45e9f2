package com.renmefen.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Actions de barre du haut que l'hôte ajoute à un écran (après celles de l'écran). */
class ScreenChrome(val actions: @Composable RowScope.() -> Unit = {})
