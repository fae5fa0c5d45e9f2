package com.renmefen.mobile.data

/**
 * Synchronně dostupný singleton s aktuálním level setem; plní ho [NotifPrefs.init].
 */
object NotifRegistry {

    /**
     * Aktuální merged level set. Synchronní read kdykoli.
     */
    @Volatile
    var levels: NotifLevelSet = NotifLevels.defaults()
}
