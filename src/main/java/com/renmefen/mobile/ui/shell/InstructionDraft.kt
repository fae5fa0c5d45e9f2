package com.renmefen.mobile.ui.shell

/** Editable state of an instruction rule. */
data class InstructionDraft(
    val scope: String = "mine",
    val module: String = "general",
    val trigger: String = "always",
    val conditions: InstructionConditionsDto? = null,
    val title: String = "",
    val instruction: String = "",
    val allowedActions: List<String> = emptyList(),
    val autoSend: Boolean = false,
    val applyFrom: String = "now",
    val applySince: String? = null,
    val backfillMode: String = "review",
    // per-action label overrides (action → label)
    val actionLabels: Map<String, String> = emptyMap(),
)
