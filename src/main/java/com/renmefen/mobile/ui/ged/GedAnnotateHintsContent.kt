/*
 * Renders tag suggestions as chips in a flow row; tapping one adds it to the caller's tag list and
 * resets the typed tag and the suggestions.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.ui.components.KrmSoftChip

internal class GedAnnotateHintsContent(
    private val tagHints: MutableState<List<String>>,
    private val tags: SnapshotStateList<String>,
    private val newTag: MutableState<String>,
) {

    @Composable
    fun FlowRowScope.Content() {
        tagHints.value.forEach { hint ->
            KrmSoftChip(
                "+ $hint",
                false,
                onClick = remember(hint) {
                    {
                        // Tags cap at 20: a hint tapped when 20 are already held is dropped, yet
                        // the text and hints still clear.
                        if (tags.size < 20) tags.add(hint)
                        newTag.value = ""
                        tagHints.value = emptyList()
                    }
                },
            )
        }
    }
}
