/*
 * Moshi-annotated pair of optional strings, name and email, both defaulting to null.
 */
package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AgendaOrganizer(
    val name: String? = null,
    val email: String? = null,
)
