/*
 * Renders one chip per module, labelled by its map value. Tapping a chip stores a draft copy with
 * that module, and the chip equal to draft.module shows as selected.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmChip

@Composable
internal fun FlowRowScope.ModuleChips(
  modules: Map<String, String>,
  draft: InstructionDraft,
  draftState: MutableState<InstructionDraft?>,
) {
  for ((value, label) in modules) {
    KrmChip(
      label,
      selected = draft.module == value,
      onClick = { draftState.value = draft.copy(module = value) },
    )
  }
}
