package com.renmefen.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File d'envoi hors-ligne : couche mince autour d'[OutboxQueue] + les identifiants de
 * session capturés, persistée chiffrée sur l'appareil ([EncryptedSharedPreferences], clé Keystore).
 */
object OfflineOutbox {
    private const val PREFS = "krm_outbox"
    private const val KEY = "items"

    var items: List<OutboxItem> by mutableStateOf(emptyList())
        private set

    /** Vrai quand le serveur exige une mise à jour de l'application. */
    var updateBlocked: Boolean by mutableStateOf(false)
        private set

    /** Rejeu en cours. */
    var replaying: Boolean by mutableStateOf(false)
        private set

    /** True quand la file chiffrée n'a pas pu être ouverte : elle reste utilisable EN MÉMOIRE
     *  (la saisie hors-ligne n'est jamais bloquée), jusqu'à la fermeture de l'app. Signalé à
     *  l'opérateur via [storageNotice]. */
    var volatileOnly: Boolean = false
        private set

    /** Notice de stockage lisible (UI), null si tout va bien. */
    var storageNotice: String? by mutableStateOf(null)
        private set

    // File EN MÉMOIRE jusqu'à init(), qui la remplace par la file chiffrée.
    private var queue: OutboxQueue = OutboxQueue(MemoryOutboxStore(), blobs = MemoryBlobStore())

    /** Ouvre la file chiffrée, la file MÉDIA chiffrée (`noBackupFilesDir`), puis balaye les
     *  médias orphelins. Chaque repli laisse une notice explicite, jamais de crash. */
    fun init(context: Context) {
        val app = context.applicationContext
        // Ouverture chiffrée, réessayée une fois avant de conclure : une panne passagère du
        // Keystore au 1er essai ne doit pas basculer immédiatement sur la mémoire. Si le second
        // essai échoue aussi, les préférences sont copiées de côté, effacées, puis recréées ;
        // en cas d'échec, repli en mémoire.
        var openNotice: String? = null
        // Each attempt builds a fresh PrefsStore over a new open(). The second try covers a
        // Keystore failure that happens only once.
        val firstOpen = runCatching { PrefsStore(app, open(app)) }
        val prefsStore: OutboxStore = firstOpen.getOrElse {
            runCatching { PrefsStore(app, open(app)) }.getOrElse {
                val reopen = runCatching {
                    // If the copy throws, deleteSharedPreferences is never reached. The unreadable
                    // file stays in place and the fallback is the in-memory store.
                    copyPrefsAside(app)
                    app.deleteSharedPreferences(PREFS)
                    PrefsStore(app, open(app))
                }
                // The set-aside notice is shown only when the queue was recreated. With the memory
                // fallback, noticeOf gives the volatile warning instead.
                if (reopen.isSuccess) {
                    openNotice = "Une file d'envois illisible a été mise de côté sur l'appareil (rien n'a été effacé). Les envois qu'elle contenait ne partiront pas : contactez le support pour les récupérer."
                }
                reopen.getOrElse {
                    // Vraiment indisponible : saisie en mémoire, les envois ne survivent
                    // qu'à la session — signalé.
                    volatileOnly = true
                    MemoryOutboxStore()
                }
            }
        }
        // File MÉDIA : si le stockage chiffré ne s'ouvre pas, repli EN MÉMOIRE pour la session.
        val blobStore = if (volatileOnly) MemoryBlobStore()
            else runCatching { EncryptedBlobStore(app) }.getOrElse { MemoryBlobStore() }

        // Each change refreshes both the item list and the notice, so a notice raised later by the
        // queue reaches the UI.
        queue = OutboxQueue(prefsStore, blobs = blobStore).also { q ->
            // Tout changement remonte en état d'UI, notice de stockage comprise.
            q.onChange = { all ->
                items = all
                storageNotice = noticeOf(q, openNotice)
            }
        }
        // Balayage des médias orphelins : ne doit jamais faire tomber l'app au démarrage.
        runCatching { queue.sweepMedia() }

        // The UI state is set here from the opened queue, without waiting for a change.
        items = queue.all()
        storageNotice = noticeOf(queue, openNotice)
    }

    /** Notice de la file, sinon celle de l'ouverture, sinon l'avertissement de repli mémoire. */
    private fun noticeOf(q: OutboxQueue, openNotice: String?): String? =
        q.storageNotice ?: openNotice ?: if (volatileOnly) {
            "Stockage chiffré indisponible sur cet appareil : les envois en attente sont perdus à la fermeture de l'application."
        } else {
            null
        }

    /** Copie de côté les préférences CHIFFRÉES illisibles avant de les effacer, sous
     *  `noBackupFilesDir`. Un échec de la copie remonte à l'appelant. */
    private fun copyPrefsAside(ctx: Context) {
        val src = File(File(ctx.applicationInfo.dataDir, "shared_prefs"), "$PREFS.xml")
        // With no prefs file there is nothing to copy, and the caller goes on to delete.
        if (!src.exists()) return
        val dir = File(ctx.noBackupFilesDir, "outbox_aside").apply { mkdirs() }
        // The millisecond suffix keeps earlier copies. copyTo does not overwrite, so a name
        // already taken makes it throw.
        src.copyTo(File(dir, "$PREFS.xml.illisible-${System.currentTimeMillis()}"))
    }

    /** Magasin MÉDIA chiffré : 1 fichier chiffré par média, sous `noBackupFilesDir`, clé
     *  maîtresse Keystore. */
    private class EncryptedBlobStore(private val ctx: Context) : OutboxBlobStore {
        private val dir = File(ctx.noBackupFilesDir, "outbox_media").apply { mkdirs() }
        private val master = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

        // Le nom de fichier ne garde que lettres, chiffres et tirets de l'identifiant.
        private fun fileOf(id: String) = File(dir, "${id.filter { it.isLetterOrDigit() || it == '-' }}.bin")
        private fun enc(f: File) = EncryptedFile.Builder(
            ctx, f, master, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

        override fun write(id: String, from: InputStream): Long {
            val target = fileOf(id)
            // The target is deleted first, then rewritten in full.
            if (target.exists()) target.delete() // EncryptedFile n'écrit pas par-dessus un fichier existant
            // This returns the number of plaintext bytes copied from the stream.
            val width = enc(target).openFileOutput()
                .use { out -> from.copyTo(out) } // chiffrement de flux : la mémoire reste bornée
            return width
        }

        override fun open(id: String): InputStream? {
            val f = fileOf(id)
            // This returns null when the file is missing. Replay reads null as a missing media
            // file.
            return if (f.exists()) enc(f).openFileInput() else null
        }

        override fun delete(id: String) {
            fileOf(id).delete()
        }

        /**
         * A null listing (for example an unreadable directory) gives an empty set.
         */
        override fun ids(): Set<String> =
            (dir.listFiles() ?: emptyArray()).asSequence()
                .filter { it.name.endsWith(".bin") }
                .map { it.name.removeSuffix(".bin") }
                .toSet()
    }

    /** Magasin chiffré de production ([SharedPreferences] + écriture synchrone `commit`). */
    private class PrefsStore(
        private val ctx: Context,
        private val prefs: SharedPreferences,
    ) : OutboxStore {
        override fun read(): String? =
            try {
                prefs.getString(KEY, null)
            } catch (e: Exception) {
                // EncryptedSharedPreferences lève ici dès que les valeurs ne se déchiffrent
                // plus : la panne est signalée comme défaut de stockage.
                throw OutboxReadException(true, "file indéchiffrable", e)
            }

        override fun write(json: String) {
            // commit() writes synchronously and returns false on failure. The exception keeps the
            // caller from treating the entry as saved.
            if (!prefs.edit().putString(KEY, json).commit()) {
                // Refus d'écriture : exception explicite — on ne prétend jamais qu'une
                // saisie est sauvegardée quand elle ne l'est pas.
                throw java.io.IOException("écriture de la file refusée")
            }
        }

        override fun clear() {
            if (!prefs.edit().remove(KEY).commit()) {
                throw java.io.IOException("effacement de la file refusé")
            }
        }

        override fun setAside() {
            // Copie de côté d'abord, puis effacement synchrone.
            copyPrefsAside(ctx)
            // The copy runs first. If it throws, the key is not removed.
            if (!prefs.edit().remove(KEY).commit()) {
                throw java.io.IOException("mise de côté refusée")
            }
        }
    }

    private fun open(ctx: Context): SharedPreferences {
        // A Builder with no alias uses the library's default key alias, the same one
        // EncryptedBlobStore uses.
        val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Vue filtrée sur la session courante (même compte et même tenant). */
    fun forSession(s: SessionStore.Session?): List<OutboxItem> =
        if (s == null) emptyList()
        else items.filter { it.accountId == s.id && it.tenantUuid == s.tenantUuid }

    /** Levée quand un envoi est refusé pour conflit (document modifié ailleurs) : la saisie
     *  est gardée en file pour choisir la version à garder. */
    class OutboxConflictException(message: String) : Exception(message)

    /**
     * Tente l'envoi direct ; si l'échec relève d'une mise en file, l'envoi est persisté et
     * rejoué plus tard. La clé anti-doublon ([OutboxItem.idempotencyKey]) est générée ICI, une
     * fois, transmise via le contexte [ApiIdempotency] et conservée telle quelle pour le rejeu.
     * Rend le résultat de [call], ou `null` quand l'envoi a été mis en file.
     *
     * @param kind          catégorie de l'envoi, conservée dans la file.
     * @param baseVersion   version de base optionnelle du document, transmise via [ApiBaseVersion].
     * @param call          lance la requête.
     */
    suspend fun <T> sendOrQueue(
        session: SessionStore.Session,
        kind: String,
        label: String,
        method: String,
        path: String,
        body: Any?,
        baseVersion: String? = null,
        call: suspend () -> T,
    ): T? {
        /**
         * The key is created before the first try and stored with the item. A replay sends the
         * same key as the direct attempt.
         */
        val key = ApiClient.newIdempotencyKey()
        /**
         * ApiBaseVersion is added only when a base version is given.
         */
        val context: CoroutineContext =
            if (baseVersion != null) ApiIdempotency(key) + ApiBaseVersion(baseVersion)
            else ApiIdempotency(key)
        try {
            return withContext(context) { call() }
        } catch (e: ApiException) {
            // 409 CONFLICT : le document a été modifié ailleurs. La saisie locale est gardée en
            // file comme conflit, et l'écran en est informé.
            if (e.status == 409 && e.code == "CONFLICT") {
                val now = System.currentTimeMillis()
                queue.enqueue(OutboxItem(
                    id = UUID.randomUUID().toString(),
                    accountId = session.id,
                    tenantUuid = session.tenantUuid,
                    kind = kind,
                    label = label,
                    method = method,
                    path = path,
                    body = body?.let { ApiClient.jsonString(it) },
                    idempotencyKey = key,
                    createdAt = now,
                    attempts = 1,
                    state = "conflict",
                    httpStatus = 409,
                    lastError = e.message?.takeIf { it.isNotBlank() }
                        ?: "Modifié ailleurs entre-temps : rien n'a été écrasé. Choisissez la version à garder.",
                    failedAt = now,
                    baseVersion = baseVersion,
                    conflict = OutboxConflict.parse(e.body, now) ?: OutboxConflict(detectedAt = now),
                ))
                // A conflict throws instead of returning null. This lets callers tell "kept as a
                // conflict" apart from "queued for later".
                throw OutboxConflictException(
                    "Modifié ailleurs entre-temps : votre saisie n'a rien écrasé. Elle est gardée dans « Envois en attente / échoués » pour choisir la version à garder.",
                )
            }
            // Pas de statut sur une erreur réseau ; sinon le statut HTTP, ou celui déduit du code.
            val status: Int? = if (e.code != "NETWORK") {
                e.status ?: statusOf(e)
            } else null
            val attempt = OutboxQueue.classify(status, e.code, e.message)
            // Errors that should not be queued are rethrown and nothing is persisted.
            if (!OutboxQueue.shouldQueueFirstAttempt(attempt)) throw e
            queue.enqueue(OutboxItem(
                id = UUID.randomUUID().toString(),
                accountId = session.id,
                tenantUuid = session.tenantUuid,
                kind = kind,
                label = label,
                method = method,
                path = path,
                body = body?.let { ApiClient.jsonString(it) },
                idempotencyKey = key,
                createdAt = System.currentTimeMillis(),
                lastError = (attempt as? OutboxAttempt.Keep)?.let {
                    if (it.reason == OutboxStop.UPDATE_REQUIRED)
                        "Mise à jour de l'application requise : les envois sont conservés et partiront après la mise à jour."
                    else "Pas de réseau"
                },
                baseVersion = baseVersion,
            ))
            // This is set only after the item has been enqueued. It is cleared only by replay.
            if (e.code == "APP_UPDATE_REQUIRED") updateBlocked = true
            return null
        }
    }

    /**
     * Envoi MULTIPART hors-ligne : tente l'envoi direct ; si l'échec relève d'une mise en file,
     * persiste le média chiffré + les champs et le rejoue plus tard ([ApiClient.replayMultipart]).
     * Même contrat d'erreur que [sendOrQueue] ; rend `null` quand l'envoi a été mis en file.
     */
    suspend fun <T> uploadOrQueue(
        session: SessionStore.Session,
        kind: String,
        label: String,
        path: String,
        field: String,
        fileName: String,
        mime: String,
        fields: Map<String, String>,
        source: OutboxSource,
        call: suspend () -> T,
    ): T? {
        // Même discipline anti-doublon que le JSON : clé générée ICI, une fois.
        val key = ApiClient.newIdempotencyKey()
        try {
            // No 409 branch here: an upload conflict is classified like any other error.
            return withContext(ApiIdempotency(key)) { call() }
        } catch (e: ApiException) {
            val status: Int? = if (e.code != "NETWORK") {
                e.status ?: statusOf(e)
            } else null
            val attempt = OutboxQueue.classify(status, e.code, e.message)
            if (!OutboxQueue.shouldQueueFirstAttempt(attempt)) throw e
            val item = OutboxItem(
                id = UUID.randomUUID().toString(),
                accountId = session.id,
                tenantUuid = session.tenantUuid,
                kind = kind,
                label = label,
                method = "POST",
                path = path,
                body = null,
                idempotencyKey = key,
                createdAt = System.currentTimeMillis(),
                lastError = (attempt as? OutboxAttempt.Keep)?.let {
                    if (it.reason == OutboxStop.UPDATE_REQUIRED)
                        "Mise à jour de l'application requise : les envois sont conservés et partiront après la mise à jour."
                    else "Pas de réseau"
                },
                media = OutboxMedia(
                    field = field, fileName = fileName, mime = mime,
                    size = source.size, fields = fields,
                ),
            )
            // La source est copiée en flux vers le stockage chiffré, hors du thread appelant.
            withContext(Dispatchers.IO) {
                // The lambda opens the source when the queue copies it. A FromFile whose file is
                // gone fails here, after classification.
                queue.enqueueMedia(item) { source.open() }
            }
            if (e.code == "APP_UPDATE_REQUIRED") updateBlocked = true
            return null
        }
    }

    /** Source d'un média hors-ligne : octets en mémoire ou fichier sur disque. open()
     *  rend un flux frais à chaque appel. */
    sealed class OutboxSource {
        abstract val size: Long
        abstract fun open(): InputStream

        class Bytes(val bytes: ByteArray) : OutboxSource() {
            /**
             * FromFile reads file.length() on each access, and gives 0 for a missing file. The
             * recorded media size is taken before the copy.
             */
            override val size: Long get() = bytes.size.toLong()
            override fun open(): InputStream = bytes.inputStream()
        }
        class FromFile(val file: File) : OutboxSource() {
            override val size: Long get() = file.length()
            override fun open(): InputStream = file.inputStream()
        }
    }

    /** Statut déduit du code d'erreur quand la réponse n'en porte pas. */
    private fun statusOf(e: ApiException): Int? = when (e.code) {
        "APP_UPDATE_REQUIRED" -> 426
        "UNAUTHENTICATED" -> 401
        else -> null
    }

    /** Rejoue les envois en attente de la session et rend le rapport du rejeu. */
    suspend fun replay(session: SessionStore.Session?): OutboxReport? {
        // Without a session token, nothing is replayed and the result is null.
        if (session == null || session.token == null) return null
        // If nothing is pending for this account and tenant, this returns null and replaying is
        // never set.
        if (forSession(session).none { it.isPending }) return null // rien à envoyer pour ce compte
        replaying = true
        return try {
            val report = queue.replay(session.id, session.tenantUuid, send = perform@{ item ->
                try {
                    val media = item.media
                    val v = if (media != null) {
                        // Un média absent de l'appareil est un rejet local, pas une erreur réseau.
                        queue.openMedia(item.id)?.also { it.close() }
                            ?: return@perform OutboxAttempt.Rejected(
                                0,
                                "Fichier introuvable sur l'appareil : impossible de l'envoyer. Retirez-le, puis reprenez la photo ou choisissez à nouveau le fichier.",
                            )
                        // Le flux s'ouvre à chaque tentative d'envoi.
                        ApiClient.replayMultipart(session, item.path, media, item.idempotencyKey) {
                            // The provider is called again for each send, so the media can vanish
                            // between the check above and the request.
                            queue.openMedia(item.id)
                                ?: throw IOException("Fichier introuvable sur l'appareil : impossible de l'envoyer. Retirez-le, puis reprenez la photo ou choisissez à nouveau le fichier.")
                        }
                    } else {
                        ApiClient.replayJson(session, item.method, item.path, item.body, item.idempotencyKey, item.baseVersion)
                    }
                    val status = v.first
                    val text = v.second
                    if (status in 200..299) {
                        // Version renvoyée par la réponse, si le document en porte une.
                        val saved = OutboxConflicts.versionFromResponse(item.kind, item.path, text)
                        if (saved != null) OutboxAttempt.SentWithVersion(saved)
                        else OutboxAttempt.Sent
                    } else {
                        val errorEnvelope = ApiClient.errorOf(status, text)
                        // A non-2xx reply is classified from its error envelope, plus the raw
                        // text.
                        OutboxQueue.classify(status, errorEnvelope.code, errorEnvelope.message, text)
                    }
                } catch (e: ApiException) {
                    // Any ApiException raised during replay is kept as a network stop, whatever
                    // its status.
                    OutboxAttempt.Keep(OutboxStop.NETWORK, e.message)
                }
            })
            // The flag is recomputed from the report, so a replay not stopped by UPDATE_REQUIRED
            // clears it.
            updateBlocked = report.stoppedBy == com.renmefen.mobile.data.OutboxStop.UPDATE_REQUIRED
            report
        } finally {
            // The flag is reset even when queue.replay throws.
            replaying = false
        }
    }

    /** Écarte un envoi sans le rejouer. */
    fun dismiss(id: String) = queue.dismiss(id)

    /** CONFLIT : « Garder la MIENNE » — l'envoi local repasse en attente avec une nouvelle clé
     *  anti-doublon, puis la file est rejouée. */
    suspend fun keepMine(session: SessionStore.Session?, id: String): OutboxReport? {
        // The item gets a new anti-duplicate key before replay, so the resend is not tied to the
        // key of the refused request.
        queue.keepMine(id, ApiClient.newIdempotencyKey())
        return replay(session)
    }

    /** CONFLIT : « Garder la VERSION SERVEUR » — l'envoi local est abandonné. */
    fun keepServer(id: String) {
        queue.keepServer(id)
    }

    /** MÉDIA : « Réessayer » — un média en échec repasse en file avec une nouvelle clé
     *  anti-doublon, puis la file est rejouée. */
    suspend fun retryMedia(session: SessionStore.Session?, id: String): OutboxReport? {
        // This uses a new key, as in keepMine.
        queue.retryFailedMedia(id, ApiClient.newIdempotencyKey())
        return replay(session)
    }

    /** Efface de la file les envois d'un compte. */
    fun purgeAccount(accountId: String) = queue.purgeAccount(accountId)

    /** Nombre d'envois non partis pour un compte ; 0 sans compte. */
    fun unsentCount(accountId: String?): Int =
        if (accountId == null) 0 else queue.unsentCount(accountId)
}
