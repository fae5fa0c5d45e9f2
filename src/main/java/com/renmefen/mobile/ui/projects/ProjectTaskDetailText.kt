/*
 * Shows a task's detail text, first passed through projPlain, as a themed Compose Text with 14 dp
 * padding. The string is fixed when the class is built and never changes.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

private class ProjectTaskDetailText(private val text: String) {

    @Composable
    fun Content() {
        Text(
            text.projPlain(),
            modifier = Modifier.padding(14.dp),
            color = KrmTheme.Gray.g800,
            style = KrmTheme.bodyFont,
        )
    }
}
