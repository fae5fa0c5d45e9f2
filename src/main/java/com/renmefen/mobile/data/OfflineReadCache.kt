package com.renmefen.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Façade Android du cache de lecture hors ligne : mémorise les réponses lues en ligne,
 * les ressert hors ligne en marquant leur horodatage (bandeau), garde une copie de la
 * config et règle la rétention. La logique vit dans [OfflineReadCore] / [OfflineConfigCore] ;
 * ici : câblage Android, persistance chiffrée (clé Keystore AndroidX Security) dans les
 * dossiers no-backup `offline_read` et `offline_config`. I/O sur un thread dédié, hors main.
 */
object OfflineReadCache {

    const val MAX_BYTES = 8L * 1024 * 1024   // 8 Mo total
    const val MAX_ENTRIES = 200
    const val MAX_ENTRY_BYTES = 1024L * 1024
    const val DEFAULT_MAX_AGE_DAYS = 7

    private const val PREFS = "krm_offline_settings"

    private var prefs: SharedPreferences? = null

    /** Rétention des entrées de lecture (relue depuis les préférences dans [init]). */
    @Volatile var maxAgeMs: Long = DEFAULT_MAX_AGE_DAYS * 24 * 60 * 60 * 1000L
    @Volatile var enabled: Boolean = true
        private set

    @Volatile private var core: OfflineReadCore? = null
    @Volatile private var configCore: OfflineConfigCore? = null
    /**
     * A single thread keeps puts, sweeps and clears in call order. As a daemon, it never keeps the
     * process alive.
     */
    private val io = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "krm-offline-read").apply { isDaemon = true }
    }

    /** Horodatage du cache servi hors ligne, par chemin. */
    private val stamps = androidx.compose.runtime.mutableStateMapOf<String, Long>()

    fun init(context: Context) {
        val appCtx = context.applicationContext
        prefs = runCatching { appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }.getOrNull()
        prefs?.let {
            enabled = it.getBoolean("read_enabled", true)
            maxAgeMs = it.getLong("read_max_age_ms", maxAgeMs)
            // The default is 209715200 bytes, which is 200 × 1024 × 1024 (200 MiB).
            OutboxQueue.mediaLimitBytes = it.getLong("outbox_max_bytes", 209715200L)
        }
        // Si le Keystore est indisponible, on dégrade les caches (inertes) au lieu de
        // planter : un échec d'init ne doit jamais tuer le démarrage.
        val cipher = runCatching { KeystoreCipher(appCtx) }.getOrNull()
        core = runCatching {
            OfflineReadCore(
                DirStorage(File(appCtx.noBackupFilesDir, "offline_read").apply { mkdirs() }),
                cipher!!,
                clock = { System.currentTimeMillis() },
                maxAgeMs = { maxAgeMs }
            )
        }.getOrNull()
        configCore = runCatching {
            OfflineConfigCore(
                DirStorage(File(appCtx.noBackupFilesDir, "offline_config").apply { mkdirs() }),
                cipher!!,
                clock = { System.currentTimeMillis() }
            )
        }.getOrNull()
        // The expiry sweep runs on the I/O thread so startup is not blocked.
        core?.let { c -> io.execute { runCatching { c.sweep() } } }
    }

    /** Applique la config runtime et la persiste dans les préférences. */
    fun configure(runtime: RuntimeDto) {
        OutboxQueue.mediaLimitBytes = runtime.offlineOutboxMaxBytes
        configure(runtime.offlineReadOn, runtime.offlineReadMaxAgeMs)
        // Persisted values are restored by init on the next launch.
        prefs?.edit()
            ?.putBoolean("read_enabled", runtime.offlineReadOn)
            ?.putLong("read_max_age_ms", runtime.offlineReadMaxAgeMs)
            ?.putLong("outbox_max_bytes", runtime.offlineOutboxMaxBytes)
            ?.apply()
    }

    /** Règle la rétention et relance un balayage d'expiration sur les entrées existantes.
     * Désactivation = supprimer tout. */
    fun configure(readEnabled: Boolean, maxAge: Long) {
        maxAgeMs = maxAge
        enabled = readEnabled
        if (!readEnabled) {
            clearAll()
        } else {
            core?.let { c -> io.execute { runCatching { c.sweep() } } }
        }
    }

    /** Réservé aux tests : injecte un core. */
    internal fun installCoreForTest(c: OfflineReadCore) {
        core = c
        enabled = true
        stamps.clear()
    }
    /** Test-only : attend la fin du travail I/O courant/en attente. */
    internal fun awaitIoForTest() { io.submit { }.get() }

    /** Horodatage de la donnée servie hors ligne pour ce chemin. `null` = réponse live. */
    fun stampFor(path: String): Long? = stamps[OfflineReadCore.stampKey(path)]

    internal fun onOnline(session: SessionStore.Session, url: String, body: String) {
        if (!enabled || !OfflineReadCore.isAllowed(url)) return
        // A live response drops the stamp, so no offline banner is shown for this path.
        stamps.remove(OfflineReadCore.stampKey(url))
        val c = core ?: return
        val ctx = ApiReadCache.contextOf(session)
        io.execute { runCatching { c.put(ctx, url, body) } }
    }

    internal fun onOffline(session: SessionStore.Session, url: String): String? {
        if (!enabled || !OfflineReadCore.isAllowed(url)) return null
        val key = OfflineReadCore.stampKey(url)
        val hit = runCatching { core?.get(ApiReadCache.contextOf(session), url) }.getOrNull()
        // On a miss, the stale stamp is removed so an old banner does not linger.
        if (hit == null) { stamps.remove(key); return null }
        stamps[key] = hit.savedAt
        return hit.body
    }

    /**
     * The format is day/month hour:minute in the French locale, shown in the given zone (device
     * zone by default).
     */
    fun bannerText(savedAt: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "Hors ligne — données du ${
            Instant.ofEpochMilli(savedAt).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM HH:mm", java.util.Locale.FRANCE))
        }"

    /** Effacement complet : horodatages, config et cache de lecture. */
    fun clearAll() {
        stamps.clear()
        // Config is cleared as well, even though the config cache is otherwise independent of the
        // read switch.
        configCore?.let { cc -> io.execute { runCatching { cc.clear() } } }
        core?.let { c ->
            c.forgetIndex()
            io.execute { runCatching { c.clear() } }
        }
    }

    /** Cache dédié de la config : indépendant du switch de lecture hors ligne. */
    fun saveConfig(session: SessionStore.Session, config: ConfigData) {
        val cc = configCore ?: return
        val json = OfflineConfigCore.encode(config) ?: return
        val ctx = ApiReadCache.contextOf(session)
        io.execute { runCatching { cc.put(ctx, json) } }
    }

    fun savedConfig(session: SessionStore.Session): Pair<ConfigData, Long>? {
        val cc = configCore ?: return null
        val ctx = ApiReadCache.contextOf(session)
        // The single I/O thread runs tasks in submission order, so this blocking read sees every
        // put queued before it.
        val hit = runCatching { io.submit(java.util.concurrent.Callable { cc.get(ctx) }).get() }
            .getOrNull() ?: return null
        val cfg = OfflineConfigCore.decode(hit.json) ?: return null
        return cfg to hit.savedAt
    }

    // ── Backends Android ──

    /** Un fichier par entrée dans le dossier dédié ; écriture via .tmp + rename. */
    private class DirStorage(private val dir: File) : OfflineReadStorage {
        /**
         * Only letters and digits are kept, so a name cannot carry path separators out of dir. The
         * .bin suffix is what list() recognises as an entry.
         */
        private fun fileFor(name: String) = File(dir, name.filter { it.isLetterOrDigit() } + ".bin")
        override fun write(name: String, data: ByteArray) {
            val tmp = File(dir, "$name.tmp")
            tmp.writeBytes(data)
            // If the rename fails, for example when the target already exists, the old file is
            // deleted and the rename retried.
            if (!tmp.renameTo(fileFor(name))) {
                fileFor(name).delete()
                tmp.renameTo(fileFor(name))
            }
        }
        override fun read(name: String): ByteArray? {
            val f = fileFor(name)
            return if (f.exists()) f.readBytes() else null
        }
        override fun delete(name: String) { fileFor(name).delete() }
        /**
         * Leftover .tmp files are not listed as entries, but deleteAll removes them too.
         */
        override fun list() = dir.listFiles().orEmpty()
            .filter { it.name.endsWith(".bin") }
            .map { OfflineReadStorage.Stored(it.name.removeSuffix(".bin"), it.length(), it.lastModified()) }
        override fun deleteAll() { dir.listFiles()?.forEach { it.delete() } }
    }

    /** AES-GCM avec la clé maîtresse AndroidX Security du Keystore ;
     * format scellé = IV (12 octets) + chiffré avec tag. */
    private class KeystoreCipher(ctx: Context) : OfflineCipher {
        private val key: javax.crypto.SecretKey = run {
            // Crée la clé maîtresse si besoin, puis la relit directement dans le Keystore.
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            ks.getKey("_androidx_security_master_key_", null) as javax.crypto.SecretKey
        }

        override fun seal(plain: ByteArray): ByteArray {
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply { init(javax.crypto.Cipher.ENCRYPT_MODE, key) }
            // The cipher chooses a fresh IV at each init. It is prepended so that open can read it
            // back from the first 12 bytes.
            return c.iv + c.doFinal(plain)
        }
        override fun open(sealed: ByteArray): ByteArray? = runCatching {
            // A sealed blob needs at least the 12-byte IV plus the 16-byte (128-bit) GCM tag.
            // Anything shorter is rejected before the cipher is initialised.
            if (sealed.size < 12 + 16) return@runCatching null
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The 128-bit tag length and the 12-byte IV offset must match the layout written
                // by seal.
                init(javax.crypto.Cipher.DECRYPT_MODE, key, javax.crypto.spec.GCMParameterSpec(128, sealed, 0, 12))
            }
            c.doFinal(sealed, 12, sealed.size - 12)
        }.getOrNull() // GCM : un tag trafiqué échoue ici -> null
    }
}
