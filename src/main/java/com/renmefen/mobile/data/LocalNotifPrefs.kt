package com.renmefen.mobile.data

/**
 * Préférences de notifications **de CET appareil** (bulles in-app, push OS, sons, niveaux) — API-free,
 * testable en JVM.
 */
data class LocalNotifPrefs(
    val bubbles: Boolean = true,
    val os: Boolean = true,
    val sounds: Boolean = true,
    /** Clé du niveau → mode de bulle choisi localement ; une clé absente ⇒ [LevelBubbleMode.SERVER]. */
    val levelBubble: Map<String, LevelBubbleMode> = emptyMap(),
) {
    /**
     * A level key with no local entry falls back to SERVER, so an empty map leaves every level on
     * SERVER.
     */
    fun bubbleMode(levelKey: String): LevelBubbleMode =
        levelBubble[levelKey] ?: LevelBubbleMode.SERVER
}
