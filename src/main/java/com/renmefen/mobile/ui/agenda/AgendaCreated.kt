/*
 * Carries one optional uuid, deserialized from JSON with Moshi.
 */
package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.JsonClass

/**
 * No adapter is generated; an absent uuid stays null.
 */
@JsonClass(generateAdapter = false)
data class AgendaCreated(
    val uuid: String? = null,
)
