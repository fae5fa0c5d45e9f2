/*
 * Adds a square icon button to a header row; tapping it sets the shared showLinked flag.
 * LinkedConversationItem raises that same flag when the filter is "project".
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.renmefen.mobile.ui.components.KrmSquareIconButton

// Header button that opens the user's linked projects.
// Shown only when the projects module is on.
internal class ProjectsHeaderAction(
    private val projectsOn: Boolean,
    private val primary: Color,
    private val showLinked: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Returning early emits nothing, so the row lays out as if the button were absent.
        if (!projectsOn) return
        KrmSquareIconButton(
            icon = Icons.Filled.Work,
            contentDescription = "Mes projets",
            tint = primary,
            onClick = { showLinked.value = true },
        )
    }
}
