/*
 * Holds shared Compose snapshot state, so composables that read these values recompose when they
 * are reassigned or changed.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

object JulesInstructionsEvents {
    var texts: InstructionTexts by mutableStateOf(InstructionTexts(null))
    var actionCatalog: Map<String, String> by mutableStateOf(emptyMap())
    /**
     * Unlike the reassigned properties above, entries here are changed in place and each change is
     * observed.
     */
    val availability: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
}
