/*
 * Holds a briefing from JSON; text defaults to empty, every other field to null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesBriefingDto(
    val title: String? = null,
    val text: String = "",
    val speak: String? = null,
    val source: String? = null,
    val date: String? = null
)
