/*
 * Models an AI action read from server JSON. Every property is nullable and defaults to null, so a
 * key missing from the JSON leaves that property null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = false turns off Moshi codegen, so no generated adapter exists for this class.
 */
@JsonClass(generateAdapter = false)
data class AiServerActionDto(
    val action: String? = null,
    val label: String? = null,
    val items: List<AiServerActionItemDto>? = null,
    val executable: Int? = null,
    val subjects: List<String>? = null,
    val token: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    @Json(name = "voice_confirmable") val voiceConfirmable: Boolean? = null,
    @Json(name = "speech_confirm") val speechConfirm: String? = null,
)
