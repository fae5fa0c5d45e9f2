package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * DTO du bloc Jules : états (`states`), briefing (`briefing`), options voix
 * (`voice`), textes localisés (`texts`) et entrées par écran (`screens`).
 */
@JsonClass(generateAdapter = false)
data class JulesBlockDto(
    val version: Int? = null,
    val states: List<JulesBlockStateDto>? = null,
    @Json(name = "texts") val rawTexts: Map<String, Any?>? = null,
    @Json(name = "done_seconds") val doneSeconds: Int? = null,
    val briefing: JulesBriefingDto? = null,
    @Json(name = "pending_count") val pendingCount: Int? = null,
    @Json(name = "done_today_count") val doneTodayCount: Int? = null,
    val voice: JulesVoiceConfigDto? = null,
    val screens: List<JulesScreenEntryDto>? = null,
) {
    /** Textes localisés : seules les valeurs chaîne sont gardées. */
    val texts: Map<String, String>?
        get() = rawTexts?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap()

    /** Textes voix (clés sans préfixe), tirés de `texts`. */
    val voiceTexts: Map<String, String>
        get() {
            // Unlike texts, a missing map yields an empty map, never null.
            val raw = rawTexts ?: return emptyMap()
            val out = mutableMapOf<String, String>()
            // (1) Clés plates `voice.<clé>` (écrasent) et `voice_<clé>`
            // (seulement si la clé n'est pas encore présente).
            for ((k, v) in raw) {
                when {
                    // Because "voice." assigns and "voice_" only fills gaps, "voice.x" beats
                    // "voice_x" whatever the map's iteration order.
                    k.startsWith("voice.") && v is String -> out[k.removePrefix("voice.")] = v
                    k.startsWith("voice_") && v is String -> out.putIfAbsent(k.removePrefix("voice_"), v)
                }
            }
            // (2) Namespace imbriqué `voice` dans `texts` : ses valeurs
            // écrasent celles des clés plates.
            (raw["voice"] as? Map<*, *>)?.forEach { (k, v) ->
                if (k is String && v is String) out[k] = v
            }
            // This is a getter, so every read rebuilds the map from rawTexts.
            return out
        }
}
