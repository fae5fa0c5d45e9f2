package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmChip

/**
 * The mentions chip row of the document edit sheet. A chip is selected
 * when its block's body is already among the legal notice lines; tapping
 * it toggles that block.
 */
class DocumentEditSheetMentions(
    private val mentionBlocks: MutableState<List<DocMentionBlock>>,
    private val legalNotices: MutableState<String>,
    private val vatRegime: MutableState<String>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Selection is worked out again from the current legalNotices text on each composition
        // rather than stored, so notices edited elsewhere are reflected in the chips.
        mentionBlocks.value.forEach { b ->
            val inNotes = b.body in mentionLines(legalNotices)
            // Toggling changes legalNotices itself, and vatRegime is passed along as well.
            KrmChip(b.label, inNotes) { toggleMention(legalNotices, vatRegime, b) }
        }
    }
}
