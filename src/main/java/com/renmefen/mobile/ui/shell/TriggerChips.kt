/*
 * Renders one chip per trigger, labelled by its map value. The chip matching draft.trigger shows
 * as selected, and tapping one stores a draft copy with that trigger.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmChip

@Composable
internal fun FlowRowScope.TriggerChips(
  triggers: Map<String, String>,
  draft: InstructionDraft,
  draftState: MutableState<InstructionDraft?>,
  dryRunState: MutableState<DryRunResultDto?>,
) {
  for ((value, label) in triggers) {
    KrmChip(
      label,
      selected = draft.trigger == value,
      onClick = {
        draftState.value = draft.copy(trigger = value)
        dryRunState.value = null
      },
    )
  }
}
