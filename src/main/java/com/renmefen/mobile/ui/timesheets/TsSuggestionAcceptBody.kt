/*
 * Carries optional hours and description for a JSON body; either may be null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsSuggestionAcceptBody(
    val hours: Double?,
    val description: String?,
)
