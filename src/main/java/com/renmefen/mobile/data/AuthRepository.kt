package com.renmefen.mobile.data

import com.renmefen.mobile.BuildConfig
import com.renmefen.mobile.devserver.DevServer
import kotlinx.coroutines.withTimeoutOrNull

/**
 * AuthRepository — résolution du code client, connexion et gestion des sessions sauvegardées.
 */
class AuthRepository(private val store: SessionStore) {

    /**
     * The session is read from the store once, at construction.
     */
    var session: SessionStore.Session? = store.load()
        private set

    // Sessions sauvegardées (multi-comptes).
    fun savedSessions(): List<SessionStore.Session> = store.all()
    val insecureStorage: Boolean get() = store.insecureStorage

    suspend fun clearDiskCaches() = store.clearDiskCaches()

    fun activeId(): String? = store.activeId()

    // Session NON encore persistée : code client résolu, pas encore de connexion réussie.
    private var draft: SessionStore.Session? = null
    // Brouillon issu d'une instance de dev (build debug) : seul brouillon accepté
    // au login sans identifiant de tenant. Remis à null après la connexion.
    private var devDraft: SessionStore.Session? = null
    /**
     * Identity, not equality: only the very object stored in both devDraft and draft passes, so a
     * patched copy of the dev draft no longer counts as one.
     */
    private fun isDevDraft(s: SessionStore.Session) = s === devDraft && s === draft

    // Drops the unsaved draft; the session is reset too when it still points at that draft.
    private fun dropDraft() {
        if (draft != null && session === draft) session = null
        draft = null
    }

    /**
     * An empty or unparsable body gives "HTTP_ERROR" with the fallback text. Each missing field
     * falls back separately.
     */
    private fun parseError(body: String?, fallback: String): Pair<String, String> {
        return try {
            val adapter = ApiFactory.moshi.adapter(ErrorEnvelope::class.java)
            val parsed = body?.let { adapter.fromJson(it) }
            val code = parsed?.error?.code ?: "HTTP_ERROR"
            val message = parsed?.error?.message ?: fallback
            code to message
        } catch (e: Exception) {
            "HTTP_ERROR" to fallback
        }
    }

    // ---------------- resolve (directory) ----------------
    suspend fun resolve(code: String): AuthResult<ResolveData> {
        dropDraft()
        return try {
            val api = ApiFactory.directory(BuildConfig.DIRECTORY_URL)
            // Code client envoyé sans espaces et en MAJUSCULES.
            val resp = api.resolve(code.trim().uppercase())
            if (resp.isSuccessful && resp.body()?.data != null) {
                val data = resp.body()!!.data!!
                // L'instance résolue DOIT avoir un code client, un identifiant
                // de tenant et une URL de base renseignés.
                val cc = data.clientCode
                val tu = data.tenantUuid
                if (cc.isBlank() || tu.isNullOrBlank() || data.baseUrl.isBlank()) {
                    // Clearing the draft stops a previously resolved code from staying usable for
                    // login after a failed resolve.
                    draft = null
                    AuthResult.Err("CODE_NOT_FOUND", "Code client inconnu")
                } else {
                    // Défense en profondeur : pas d'hôte valide = pas de session.
                    val base = Emulator.rewrite(data.baseUrl)
                    if (!KrmHeaders.isAllowedBase(base)) {
                        draft = null
                        AuthResult.Err(
                            "INSECURE_INSTANCE",
                            "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
                        )
                    } else {
                        // Brouillon — persisté par login, APRÈS le succès de la connexion.
                        val d = SessionStore.Session(
                            id = java.util.UUID.randomUUID().toString(),
                            clientCode = cc,
                            baseUrl = base,
                            tenantUuid = tu,
                            tenantName = data.tenantName,
                            createdAt = System.currentTimeMillis(),
                        )
                        // Both draft and session point at the unsaved draft. The store is
                        // untouched until login succeeds.
                        draft = d
                        session = d
                        AuthResult.Ok(data)
                    }
                }
            } else {
                val err = parseError(resp.errorBody()?.string(), "Code inconnu")
                AuthResult.Err(err.first, err.second)
            }
        } catch (e: KrmHeaders.InsecureInstanceException) {
            // Un hôte refusé est un REFUS DE SÉCURITÉ, jamais un échec réseau générique.
            AuthResult.Err(
                e.code,
                "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
            )
        } catch (e: Exception) {
            AuthResult.Err("NETWORK", ApiErrorMessages.network(e))
        }
    }

    // ---------------- instance de dev (sans directory) ----------------
    /**
     * Permet de pointer l'app directement sur une instance de dev (sans code client) :
     * l'adresse normalisée devient le brouillon de session. Refusé hors build debug.
     */
    fun useDevServer(input: String): AuthResult<String> {
        // Release builds answer exactly as for an unknown client code.
        if (!BuildConfig.DEBUG) return AuthResult.Err("CODE_NOT_FOUND", "Code client inconnu")
        val url = com.renmefen.mobile.devserver.DevServer.normalize(input)
            ?.let { Emulator.rewrite(it) }
        // Seules les bases acceptées par KrmHeaders peuvent devenir le brouillon de dev.
        if (url == null || !KrmHeaders.isAllowedBase(url)) {
            // Both drafts are cleared so a refused address cannot reuse an earlier dev draft.
            draft = null
            devDraft = null
            return AuthResult.Err("INSECURE_INSTANCE", com.renmefen.mobile.devserver.DevServer.refusedMessage)
        }
        val d = com.renmefen.mobile.devserver.DevServer.draft(url)
        draft = d
        devDraft = d
        session = d
        return AuthResult.Ok(url)
    }

    fun updateTenantName(name: String) = updateActiveInfo(tenantName = name)

    /** Enrichit la session active (nom du tenant vérifié, libellé du compte, UUID réconcilié). */
    fun updateActiveInfo(userLabel: String? = null, tenantName: String? = null, tenantUuid: String? = null) {
        val s = session ?: return
        val patched = s.copy(
            tenantUuid = tenantUuid?.takeIf { it.isNotBlank() } ?: s.tenantUuid,
            tenantName = tenantName?.takeIf { it.isNotBlank() } ?: s.tenantName,
            userLabel = userLabel?.takeIf { it.isNotBlank() } ?: s.userLabel,
        )
        // Session persistée si active ; sinon (session en cours de création) mettre à jour le brouillon.
        val updated = store.update(s.id) { patched }
        // A null from store.update means s.id is not persisted yet, so the patched copy replaces
        // the draft instead.
        session = updated ?: patched.also { draft = it }
    }

    // ---------------- login ----------------
    suspend fun login(email: String, password: String): AuthResult<UserDto?> {
        // The draft takes precedence over the active session, so a code just resolved but not yet
        // saved is used instead of the saved account.
        val s = draft ?: session ?: return AuthResult.Err("NO_SESSION", "Renseignez d'abord votre code client")
        // Le code client DOIT avoir été résolu avant tout envoi du mot de passe
        // (seul le brouillon de dev, en debug, peut se passer d'identifiant de tenant).
        val cc = s.clientCode
        // The tenant id may be blank only for the dev draft in a debug build. Any other session
        // without it is refused before the password leaves the device.
        if (cc.isBlank() || ((s.tenantUuid.isNullOrBlank()) && !(BuildConfig.DEBUG && isDevDraft(s))) || s.baseUrl.isBlank()) {
            draft = null
            return AuthResult.Err("CODE_NOT_FOUND", "Code client inconnu — connexion refusée")
        }
        // Protection profonde : une session représentant une instance
        // insécurisée ne doit jamais envoyer les identifiants.
        if (!KrmHeaders.isAllowedBase(s.baseUrl)) {
            return AuthResult.Err(
                "INSECURE_INSTANCE",
                "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
            )
        }
        return try {
            val api = ApiFactory.instance(s.baseUrl)
            val resp = api.login(LoginRequest(email, password))
            val tk = resp.body()?.data?.token
            if (!resp.isSuccessful || tk == null) {
                val err = parseError(resp.errorBody()?.string(), "Identifiants invalides")
                return AuthResult.Err(err.first, err.second)
            }
            var committed = s.copy(
                token = tk,
                email = email,
                userLabel = s.userLabel ?: email,
            )
            // Only after a token is obtained is the dev draft completed with the user's tenant. If
            // none is found, the error returns before anything is persisted and devDraft is kept.
            if (BuildConfig.DEBUG && isDevDraft(s)) {
                // Instance de dev : le tenant est complété à partir de l'utilisateur connecté.
                committed = DevServer.withUserTenant(committed)
                    ?: return AuthResult.Err("CODE_NOT_FOUND", DevServer.noTenantMessage)
                devDraft = null
            }
            // Nothing reaches the store until the server has issued a token, so a failed login
            // leaves the saved sessions unchanged.
            session = store.upsertActive(committed)   // ← PERSISTANCE SEULEMENT APRÈS LOGIN OK
            draft = null
            // The data is non-null here because tk was read from it above.
            AuthResult.Ok(resp.body()?.data!!.user)
        } catch (e: KrmHeaders.InsecureInstanceException) {
            AuthResult.Err(
                e.code,
                "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
            )
        } catch (e: Exception) {
            AuthResult.Err("NETWORK", ApiErrorMessages.network(e))
        }
    }

    // ---------------- me ----------------
    suspend fun restore(): AuthResult<UserDto?> {
        val s = session ?: return AuthResult.Err("NO_SESSION", "Aucune session")
        val tk = s.token ?: return AuthResult.Err("NO_TOKEN", "Session expirée")
        return try {
            val api = ApiFactory.instance(s.baseUrl)
            val resp = api.me("Bearer $tk", s.tenantUuid)
            if (resp.isSuccessful) {
                AuthResult.Ok(resp.body()?.data)
            } else if (resp.code() in 502..504) {
                // 502 à 504 : serveur momentanément indisponible, le jeton est conservé.
                AuthResult.Err("HTTP_${resp.code()}", "Serveur momentanément indisponible : réessayez dans un instant.")
            } else {
                // Jeton refusé : on l'efface de la session active.
                session = store.clearActiveToken()
                AuthResult.Err("UNAUTHENTICATED", "Session expirée")
            }
        } catch (e: KrmHeaders.InsecureInstanceException) {
            AuthResult.Err(
                e.code,
                "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
            )
        } catch (e: Exception) {
            AuthResult.Err("NETWORK", ApiErrorMessages.network(e))
        }
    }

    // ---------------- config ----------------
    suspend fun config(): AuthResult<ConfigData> {
        val s = session ?: return AuthResult.Err("NO_SESSION", "Aucune session")
        val tk = s.token ?: return AuthResult.Err("NO_TOKEN", "Session expirée")
        return try {
            val api = ApiFactory.instance(s.baseUrl)
            val resp = api.config("Bearer $tk", s.tenantUuid)
            if (resp.isSuccessful && resp.body()?.data != null) {
                AuthResult.Ok(resp.body()!!.data!!)
            } else if (resp.code() in 502..504) {
                // 502 à 504 : serveur momentanément indisponible, pas un problème de code.
                AuthResult.Err("HTTP_${resp.code()}", "Serveur momentanément indisponible : réessayez dans un instant.")
            } else {
                val err = parseError(resp.errorBody()?.string(), "Erreur de chargement")
                AuthResult.Err(err.first, err.second)
            }
        } catch (e: KrmHeaders.InsecureInstanceException) {
            AuthResult.Err(
                e.code,
                "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, l'application refuse de s'y connecter. Contactez votre administrateur.",
            )
        } catch (e: Exception) {
            AuthResult.Err("NETWORK", ApiErrorMessages.network(e))
        }
    }

    /** Bascule la session active sur une autre session sauvegardée (sans nouveau login). */
    fun switchTo(id: String): SessionStore.Session? {
        // Switching discards a pending draft, so a later login targets the switched-to session.
        draft = null   // un brouillon non validé n'est pas activé
        val s = store.setActive(id) ?: return null
        session = s
        return s
    }

    /**
     * Supprime une session sauvegardée. Si elle possède un token, tente de l'invalider
     * sur le serveur (borné à 6 s, best-effort), puis la retire du stockage.
     */
    suspend fun removeSession(id: String): SessionStore.Session? {
        val persisted = store.all().firstOrNull { it.id == id }
        if (persisted?.token != null) {
            try {
                // On timeout this yields null instead of throwing. The response is ignored, and
                // the session is removed whatever the logout outcome.
                kotlinx.coroutines.withTimeoutOrNull(6000) {
                    val api = ApiFactory.instance(persisted.baseUrl)
                    api.logout("Bearer ${persisted.token}", persisted.tenantUuid)
                }
            } catch (e: Exception) { /* best-effort */ }
        }
        draft = null
        // The in-memory session is replaced by the store's result, even when the removed id was
        // not the active one.
        session = store.remove(id)
        return session
    }

    suspend fun logout(): SessionStore.Session? {
        // With no active id, nothing is removed and the current in-memory session, possibly a
        // draft, is returned as is.
        val activeId = store.activeId() ?: return session
        return removeSession(activeId)
    }

    /** Prépare l'ajout d'un nouveau compte (n'écrase pas les sessions existantes). */
    fun beginAddAccount() {
        // With both cleared, login returns NO_SESSION until a new code is resolved.
        draft = null
        session = null
    }

    /** Retour depuis le flux de connexion/résolution : restaure la session active. */
    fun restoreActive(): SessionStore.Session? {
        draft = null
        session = store.load()
        return session
    }

    /** Efface le token de la session active et reprend celle-ci. */
    fun forgetToken() {
        session = store.clearActiveToken()
    }
}
