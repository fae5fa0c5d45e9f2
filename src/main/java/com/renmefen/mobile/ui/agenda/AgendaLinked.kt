/*
 * Moshi-annotated holder of four optional strings, each nullable with a null default.
 */
package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AgendaLinked(
    val module: String? = null,
    val label: String? = null,
    val uuid: String? = null,
    val type: String? = null,
)
