/*
 * Shows two chips that choose when the instruction applies: from now on, or also to mails received
 * since a date.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmChip

internal class JulesInstructionEditFlowChips(
    private val draft: InstructionDraft,
    private val draftState: MutableState<InstructionDraft?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Any applyFrom other than "since" selects this chip. Choosing it also clears applySince
        // so no old date stays in the draft.
        KrmChip(T.first("apply_now", "fields.apply_now") ?: "À partir de maintenant", draft.applyFrom != "since", onClick = {
            setDraft(draftState, draft.copy(applyFrom = "now", applySince = null))
        })
        // Choosing "since" leaves applySince unchanged.
        KrmChip(T.first("apply_since", "fields.apply_since") ?: "Retraiter aussi les mails reçus depuis…", draft.applyFrom == "since", onClick = {
            setDraft(draftState, draft.copy(applyFrom = "since"))
        })
    }
}
