package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * DTO brut de la configuration vocale (champs optionnels → décode un payload
 * partiel ou absent). La config effective `JulesVoiceConfig` assainit ces valeurs.
 */
@JsonClass(generateAdapter = false)
data class JulesVoiceConfigDto(
    val enabled: Boolean? = null,
    @Json(name = "silence_ms") val silenceMs: Int? = null,
    @Json(name = "idle_s") val idleS: Int? = null,
    @Json(name = "max_spoken_chars") val maxSpokenChars: Int? = null,
    @Json(name = "confirm_enabled") val confirmEnabled: Boolean? = null,
    @Json(name = "exit_phrases") val exitPhrases: List<String>? = null,
    @Json(name = "confirm_phrases") val confirmPhrases: List<String>? = null,
    @Json(name = "cancel_phrases") val cancelPhrases: List<String>? = null,
    @Json(name = "confirm_forbidden") val confirmForbidden: List<String>? = null,
)
