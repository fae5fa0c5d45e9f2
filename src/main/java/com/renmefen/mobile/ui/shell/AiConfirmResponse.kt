/*
 * Decoded confirmation result. results is typed Any, so callers must inspect its runtime shape.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiConfirmResponse(
    val confirmed: Boolean? = null,
    val executed: Boolean? = null,
    val results: Any? = null,
    val open: AiOpenLinkDto? = null,
    val journal: JulesJournalRefDto? = null,
)
