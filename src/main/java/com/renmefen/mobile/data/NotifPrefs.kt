package com.renmefen.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Lokální prefs upozornění (multi-account).
 *
 * # Klíče
 *  - `<serverKey>#bubbles` — master toggle bublin.
 *  - `<serverKey>` — OS gate.
 *  - `<serverKey>#sounds` — zvuk/vibrace.
 *  - `<serverKey><LEVEL>` — per-level override bubliny.
 *  - `levels_json` (globální, ne per-server) — uložený JSON snapshot levels payloadu.
 */
object NotifPrefs {

    private lateinit var app: Context

    /**
     * Uloží application context a synchronně naplní [NotifRegistry] levely z disku.
     */
    fun init(context: Context) {
        app = context.applicationContext
        // Synchronně načti levels z disku → registry je naplněný hned po návratu.
        NotifRegistry.levels = loadLevels()
    }

    private fun sp(): SharedPreferences? = if (::app.isInitialized) {
        app.getSharedPreferences("krm.notify.levels", Context.MODE_PRIVATE)
    } else null

    // ── Per-server klíče ───────────────────────────────────────────────────

    /**
     * `serverKey` normalizuje base URL — trim + lowercase.
     * Vrátí `null`, pokud session nemá `baseUrl` nebo je po normalizaci prázdná.
     */
    fun serverKey(session: SessionStore.Session?): String? {
        val raw = session?.baseUrl?.trim() ?: return null
        return raw.lowercase().takeIf { it.isNotEmpty() }
    }

    /**
     * Načti per-account prefs. Bez contextu nebo bez `serverKey` vrátí výchozí
     * [LocalNotifPrefs]; chybějící klíče mají výchozí hodnotu `true`, OS gate
     * aktuální stav notifikací v systému.
     */
    fun load(serverKey: String?): LocalNotifPrefs {
        val p = sp() ?: return LocalNotifPrefs()
        if (serverKey == null) return LocalNotifPrefs()
        // Výchozí hodnota OS gate = aktuální stav notifikací v systému.
        val osDefault = LocalNotifier.isEnabled(app)
        return LocalNotifPrefs(
            bubbles = p.getBoolean("$serverKey#bubbles", true),
            os = p.getBoolean(serverKey, osDefault),
            sounds = p.getBoolean("$serverKey#sounds", true),
            // Per-level overrides pro každý level z NotifLevelKey.ORDER.
            levelBubble = NotifLevelKey.ORDER.associateWith { code ->
                LevelBubbleMode.of(p.getString("$serverKey$code", null))
            },
        )
    }

    /** Zapiš všechny per-account prefs najednou. */
    fun save(serverKey: String?, prefs: LocalNotifPrefs) {
        val p = sp() ?: return
        if (serverKey == null) return
        p.edit {
            putBoolean("$serverKey#bubbles", prefs.bubbles)
            putBoolean(serverKey, prefs.os)
            putBoolean("$serverKey#sounds", prefs.sounds)
            NotifLevelKey.ORDER.forEach { code ->
                putString("$serverKey$code", prefs.bubbleMode(code).code)
            }
        }
    }

    // ── Globální levels dataset ────────────────────────────────────────────

    private val levelsAdapter by lazy { ApiFactory.moshi.adapter(NotifLevelsResponse::class.java) }

    /**
     * Persistuj levels payload na disk.
     * No-op pokud `init()` ještě nepoběhl (chybí `Context`); chyby se spolknou.
     */
    fun saveLevels(resp: NotifLevelsResponse) {
        runCatching {
            sp()?.edit {
                putString("levels_json", levelsAdapter.toJson(resp))
            }
        }
    }

    private fun loadLevels(): NotifLevelSet {
        val raw = sp()?.getString("levels_json", null) ?: return NotifLevels.defaults()
        val parsed = runCatching { levelsAdapter.fromJson(raw) }.getOrNull()
        return NotifLevels.merge(parsed)
    }
}
