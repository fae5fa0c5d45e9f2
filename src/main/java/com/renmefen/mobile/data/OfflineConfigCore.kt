package com.renmefen.mobile.data

import java.security.MessageDigest

/**
 * Šifrovaná offline cache konfigurace.
 *
 * JSON payload zapečetí do souboru pojmenovaného hašem kontextu; při čtení zkontroluje
 * hlavičku `krm-config-v1` a souhlas kontextu. Soubor, který nejde rozšifrovat, smaže.
 */
class OfflineConfigCore(
    private val storage: OfflineReadStorage,
    private val cipher: OfflineCipher,
    private val clock: () -> Long,
) {
    data class Hit(
        val json: String,
        val savedAt: Long,
    )

    /** Formát: hlavička, čas uložení, kontext a JSON, oddělené `\n`. */
    @Synchronized
    fun put(
        context: String,
        json: String,
    ) {
        val plaintext = "krm-config-v1\n${clock()}\n$context\n$json".toByteArray(Charsets.UTF_8)
        storage.write(nameOf(context), cipher.seal(plaintext))
    }

    @Synchronized
    fun get(context: String): Hit? {
        val name = nameOf(context)
        val sealed = storage.read(name) ?: return null
        val plaintext = cipher.open(sealed)
        if (plaintext == null) {
            storage.delete(name)
            return null
        }
        val parts = String(plaintext, Charsets.UTF_8).split('\n', limit = 4)
        // Hlavička i kontext musí souhlasit, jinak jde o cizí nebo neznámý záznam.
        if (parts.size < 4 || parts[0] != "krm-config-v1" || parts[2] != context) return null
        val savedAt = parts[1].toLongOrNull() ?: return null
        return Hit(json = parts[3], savedAt = savedAt)
    }

    @Synchronized
    fun clear() {
        storage.deleteAll()
    }

    /**
     * Jméno souboru je SHA-256 haš kontextu, takže kontext není na disku čitelný.
     */
    private fun nameOf(context: String) =
        MessageDigest
            .getInstance("SHA-256")
            .digest("config|$context".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Převod payloadu přes moshi z [ApiFactory]; adaptér se vytvoří líně.
     */
    companion object {
        private val adapter by lazy { ApiFactory.moshi.adapter(ConfigData::class.java) }

        fun encode(config: ConfigData): String? = runCatching { adapter.toJson(config) }.getOrNull()

        fun decode(json: String): ConfigData? = runCatching { adapter.fromJson(json) }.getOrNull()

        /**
         * Chyby, kdy se má použít uložená kopie: síťová chyba (`NETWORK`)
         * a HTTP 502/503/504.
         */
        fun useSaved(code: String) =
            code == "NETWORK" || code in setOf("HTTP_502", "HTTP_503", "HTTP_504")
    }
}
