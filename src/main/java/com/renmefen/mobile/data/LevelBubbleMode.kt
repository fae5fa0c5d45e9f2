package com.renmefen.mobile.data

/**
 * Codes match case-sensitively, so of("OFF") gives SERVER and only "off" gives OFF.
 */
enum class LevelBubbleMode(val code: String) {
    SERVER("server"),
    OFF("off");

    companion object {
        // Ismeretlen vagy hianyzo kod eseten SERVER.
        fun of(code: String?): LevelBubbleMode =
            entries.firstOrNull { it.code == code } ?: SERVER
    }
}
