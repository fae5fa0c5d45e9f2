/*
 * Bundles a draft with an optional conflict and a problem list, empty by default.
 */
package com.renmefen.mobile.ui.shell

data class InstructionDraftResult(
    val draft: InstructionDraft,
    val conflict: InstructionConflict?,
    val problems: List<String> = emptyList(),
)
