/*
 * Renders each entered tag name as a removable chip, backed by the caller's snapshot list so that
 * removals recompose the row.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class GedAnnotateTagsContent(private val tags: SnapshotStateList<String>) {

    /** Étiquettes ajoutées, chacune avec son bouton de retrait. */
    @Composable
    fun FlowRowScope.Content() {
        // Tags carry only a name here; remove drops the first equal name, so each copy of a
        // repeated name takes its own tap.
        tags.forEach { name ->
            val tag = GedTag(id = null, name = name, color = null)
            // onRemove mémorisé par nom.
            val onRemove: () -> Unit = remember(name) { { tags.remove(name) } }
            GedTagChip(tag = tag, onRemove = onRemove)
        }
    }
}
