package com.renmefen.mobile.data

import android.app.NotificationManager

/**
 * Décisions d'affichage d'une notification selon son niveau, les préférences de l'appareil
 * ([LocalNotifPrefs]) et la plage calme — sans état, testable en JVM.
 */
object NotifDecisions {

    /** Réglages du canal Android d'un niveau ; l'id change avec le son (un canal créé ne change plus). */
    data class ChannelSpec(val id: String, val importance: Int, val sound: Boolean, val vibrate: Boolean)

    /**
     * Bulle in-app : null si aucune (arrière-plan, bulles coupées, niveau sans bulle, plage
     * calme muette, ou hors niveau critique en plage calme), sinon persistante ou minutée.
     */
    fun bubblePlan(level: NotifLevel, prefs: LocalNotifPrefs, quiet: NotifQuiet, foreground: Boolean): BubblePlan? {
        if (!foreground || !prefs.bubbles) return null
        if (prefs.bubbleMode(level.key) == LevelBubbleMode.OFF || level.behavior.bubble == "off") return null
        if (quiet.muted || (quiet.active && level.key != NotifLevelKey.CRITICAL)) return null
        return BubblePlan(level.behavior.bubble == "sticky", level.behavior.bubbleSeconds)
    }

    /** Notification OS : seulement en arrière-plan, si l'appareil et le niveau l'autorisent. */
    fun shouldPostOs(level: NotifLevel, prefs: LocalNotifPrefs, foreground: Boolean): Boolean =
        !foreground && prefs.os && level.behavior.os

    /** Son : préférence de l'appareil ET son prévu par le niveau. */
    fun soundEnabled(level: NotifLevel, prefs: LocalNotifPrefs): Boolean =
        prefs.sounds && level.behavior.sound

    fun channelSpec(level: NotifLevel, soundOn: Boolean): ChannelSpec {
        val importance = when (level.key) {
            NotifLevelKey.CRITICAL, NotifLevelKey.IMPORTANT -> NotificationManager.IMPORTANCE_HIGH
            NotifLevelKey.DISCREET -> NotificationManager.IMPORTANCE_MIN
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }
        return ChannelSpec("krm_level_${level.key}_${if (soundOn) "sound" else "silent"}", importance, soundOn, soundOn)
    }
}
