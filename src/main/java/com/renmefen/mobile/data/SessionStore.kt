package com.renmefen.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sessions sauvegardées (multi-comptes) et identifiant de la session active, persistés chiffrés
 * ([EncryptedSharedPreferences], clé Keystore). Si le Keystore est indisponible, repli sur des
 * préférences simples, signalé par [insecureStorage].
 */
class SessionStore(context: Context) {

    /** Une session : instance (code client, URL, tenant) et, après connexion, jeton et compte. */
    data class Session(
        val id: String,
        val clientCode: String,
        val baseUrl: String,
        val tenantUuid: String?,
        val tenantName: String?,
        val token: String? = null,
        val email: String? = null,
        val userLabel: String? = null,
        val createdAt: Long,
    )

    private val app = context.applicationContext

    /** Vrai quand les jetons sont stockés sans chiffrement Keystore. */
    var insecureStorage: Boolean = false
        private set

    private val prefs: SharedPreferences = runCatching { open(app) }.getOrElse {
        insecureStorage = true
        app.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)
    }

    private val adapter = ApiFactory.moshi.adapter<List<Session>>(
        Types.newParameterizedType(List::class.java, Session::class.java)
    )

    /** Sessions sauvegardées, dans l'ordre d'ajout ; un contenu illisible donne une liste vide. */
    @Synchronized
    fun all(): List<Session> =
        runCatching { prefs.getString(KEY_SESSIONS, null)?.let { adapter.fromJson(it) } }.getOrNull().orEmpty()

    fun activeId(): String? = prefs.getString(KEY_ACTIVE, null)

    /** Session active, sinon null. */
    fun load(): Session? {
        val id = activeId() ?: return null
        return all().firstOrNull { it.id == id }
    }

    /** Active une session sauvegardée ; null si l'identifiant est inconnu. */
    @Synchronized
    fun setActive(id: String): Session? {
        val s = all().firstOrNull { it.id == id } ?: return null
        prefs.edit().putString(KEY_ACTIVE, id).commit()
        return s
    }

    /** Ajoute ou remplace [s] et en fait la session active. */
    @Synchronized
    fun upsertActive(s: Session): Session {
        val list = all().filterNot { it.id == s.id } + s
        prefs.edit().putString(KEY_SESSIONS, adapter.toJson(list)).putString(KEY_ACTIVE, s.id).commit()
        return s
    }

    /** Réécrit la session [id] ; null si elle n'est pas sauvegardée. */
    @Synchronized
    fun update(id: String, change: (Session) -> Session): Session? {
        val list = all()
        val old = list.firstOrNull { it.id == id } ?: return null
        val updated = change(old)
        prefs.edit().putString(KEY_SESSIONS, adapter.toJson(list.map { if (it.id == id) updated else it })).commit()
        return updated
    }

    /** Retire la session [id] ; si c'était l'active, la dernière restante le devient. Rend la session active. */
    @Synchronized
    fun remove(id: String): Session? {
        val list = all().filterNot { it.id == id }
        val active = activeId().takeIf { it != id && list.any { s -> s.id == it } } ?: list.lastOrNull()?.id
        prefs.edit().putString(KEY_SESSIONS, adapter.toJson(list)).putString(KEY_ACTIVE, active).commit()
        return list.firstOrNull { it.id == active }
    }

    /** Efface le jeton de la session active et la rend. */
    fun clearActiveToken(): Session? {
        val id = activeId() ?: return null
        return update(id) { it.copy(token = null) }
    }

    /** Vide le cache disque de l'application (fichiers téléchargés, pièces ouvertes, exports). */
    suspend fun clearDiskCaches() = withContext(Dispatchers.IO) {
        app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        Unit
    }

    private companion object {
        const val PREFS = "krm_sessions"
        const val PLAIN_PREFS = "krm_sessions_plain"
        const val KEY_SESSIONS = "sessions"
        const val KEY_ACTIVE = "active_id"

        fun open(ctx: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                ctx,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
