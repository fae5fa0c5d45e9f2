/*
 * Renders the instruction edit form as a lazy-list item inside a card with 14 dp padding. It hands
 * InstructionEditForm the current draft, the module and trigger maps, and the mutable states for
 * the draft, dry-run result, busy action and field errors, which the form reads and writes.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard

/**
 * The caller owns these states, so edits made in the form are visible to the caller.
 */
internal class JulesInstructionEditCardItem(
    private val draft: InstructionDraft,
    private val modules: Map<String, String>,
    private val triggers: Map<String, String>,
    private val draftState: MutableState<InstructionDraft?>,
    private val dryState: MutableState<DryRunResultDto?>,
    private val busyState: MutableState<String?>,
    private val fieldErrorsState: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        KrmCard(padding = 14.dp) {
            InstructionEditForm(
                currentDraft = draft,
                modules = modules,
                triggers = triggers,
                draftState = draftState,
                dryRunState = dryState,
                busyAction = busyState,
                fieldErrors = fieldErrorsState,
            )
        }
    }
}
