package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

// ── Suggestions IA / templates ─────────────────────────────────────────────

@JsonClass(generateAdapter = false)
data class AiSuggestions(
    val suggestions: List<AiSuggestion>? = null,
    val templates: List<AiSuggestion>? = null,
)
