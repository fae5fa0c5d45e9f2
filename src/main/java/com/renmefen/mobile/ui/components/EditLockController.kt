package com.renmefen.mobile.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.EditLockDraftItem
import com.renmefen.mobile.data.EditLockInfo
import com.renmefen.mobile.data.EditLockLogic
import com.renmefen.mobile.data.EditLockResponse
import com.renmefen.mobile.data.EditLockState
import com.renmefen.mobile.data.SessionStore

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pilote générique d'un verrou d'édition sur UNE fiche, pour un écran client.
 * Les étapes réseau sont en fonctions `suspend`, la logique d'état reste pure
 * (EditLockLogic).
 */
class EditLockController(
    private val session: SessionStore.Session?,
    val type: String,
    val id: String?,
    val label: String?,
) {
    /** État courant. Pending jusqu'au premier acquire() (Free sans fiche ni session). */
    var state: EditLockState by mutableStateOf(
        if (id.isNullOrBlank() || session == null) EditLockState.Free else EditLockState.Pending,
    )
        private set

    /** Modifications mises de côté. */
    var drafts: List<EditLockDraftItem> by mutableStateOf(emptyList()); private set

    /** Sheet de comparaison affichée. */
    var showCompare: Boolean by mutableStateOf(false)

    /** Comparaison lecture seule (lecteur : voir ce qui est en attente sans résoudre). */
    var compareReadOnly: Boolean by mutableStateOf(false); private set

    /** Bandeau d'information. */
    var notice: String? by mutableStateOf(null)

    /** Message d'erreur de la dernière action en échec. */
    var error: String? by mutableStateOf(null)

    var busy: Boolean by mutableStateOf(false); private set

    /** Identifiant de session, unique par contrôleur. */
    val sessionId: String = "android-" + java.util.UUID.randomUUID().toString()

    /** Source du brouillon depuis l'UI (champs non enregistrés). */
    internal var draftProvider: () -> Map<String, Any?>? = { null }

    // MARK: - État interne

    private var initial: Map<String, Any?>? = null
    private var lastSent: Map<String, Any?>? = null
    private var latestDraftId: Long = 0L

    val canSave: Boolean get() = EditLockLogic.canSave(state)
    val isEditor: Boolean get() = state is EditLockState.Editor

    /**
     * A provider that throws is treated as having no draft.
     */
    private fun current(): Map<String, Any?>? = try { draftProvider() } catch (_: Exception) { null }
    private fun dirty(): Boolean = EditLockLogic.changed(initial, current())

    /** Appel API générique : POST authentifié vers les routes verrou. */
    private suspend fun post(action: String, extra: Map<String, Any?> = emptyMap()): EditLockResponse {
        // A missing session surfaces as an ApiException, so callers handle it like any other API
        // error.
        val s = session ?: throw ApiException("UNAUTHENTICATED", "Session expirée")
        val body = buildMap<String, Any?> {
            put("type", type)
            put("id", id)
            put("session_id", sessionId)
            // Keys in extra are added last and override type, id or session_id with the same name.
            putAll(extra)
        }
        return ApiClient.call(
            s, EditLockResponse::class.java,
            "POST", "api/v1/mobile/edit-locks/$action", emptyMap(), body,
        )
    }

    private fun draftExtra(): Map<String, Any> {
        // Fields equal to the initial snapshot mean no draft key, so the call stores nothing.
        if (!dirty()) return emptyMap()
        val d = EditLockLogic.draftOf(current()) ?: return emptyMap()
        return mapOf("draft" to d)
    }

    // MARK: - Actions

    /** Premier accès : prendre le verrou, ou s'inscrire en lecteur. Filet Free
     *  si l'appel échoue. */
    suspend fun acquire() {
        // Without a record id or a session there is nothing to lock, and no call is made.
        if (id.isNullOrBlank() || session == null) {
            state = EditLockState.Free
            return
        }
        try {
            val r = post("acquire")
            applyAcquired(r)
        } catch (_: ApiException) {
            state = EditLockState.Free
        }
    }

    private fun applyAcquired(r: EditLockResponse) {
        state = EditLockLogic.stateAfterAcquire(r)
        if (state !is EditLockState.Editor) return
        // lastSent starts equal to initial, so heartbeats send nothing until a field changes.
        if (initial == null) { // une seule fois par session d'édition (pas de rebase)
            initial = current()
            lastSent = initial
        }
        // A missing draftsLatestId keeps the previous high mark rather than resetting it to zero.
        latestDraftId = r.draftsLatestId ?: latestDraftId
        val p = EditLockLogic.proposed(r.drafts)
        if (p.isNotEmpty()) {
            drafts = p
            compareReadOnly = false
            showCompare = true
        }
    }

    /** Un cycle de heartbeat. */
    suspend fun beat() {
        if (state !is EditLockState.Editor) return
        val cur = current()
        val extra: Map<String, Any>
        when {
            // Unchanged since the last send: the heartbeat carries no draft at all.
            !EditLockLogic.changed(lastSent, cur) -> extra = emptyMap()
            // The fields match the original again but differ from what was last sent, so an empty
            // draft replaces the one already stored on the server.
            !EditLockLogic.changed(initial, cur) ->
                // Revenu à l'original : envoyer un brouillon vide.
                extra = mapOf("draft" to mapOf("fields" to emptyMap<String, Any>()))
            else -> extra = EditLockLogic.draftOf(cur)?.let { mapOf("draft" to it) } ?: emptyMap()
        }
        val r = try { post("heartbeat", extra) } catch (_: ApiException) { return }
        // lastSent moves only after the server accepted a call that carried a draft. A failed
        // heartbeat returns above, so the same draft goes out again on the next beat.
        if (extra.isNotEmpty()) lastSent = cur
        when (r.status) {
            "ok" -> noticeNewDrafts(r.draftsLatestId ?: 0L)
            "must_yield" -> yieldNow(r.lock)
            "lost" -> {
                // Verrou perdu : sauver le brouillon, rétrograder en lecteur.
                try {
                    // Save the draft only when there are edits. A failure is ignored so that the
                    // downgrade to reader always happens.
                    if (dirty()) post("draft", draftExtra() + ("reason" to "lost"))
                } catch (_: ApiException) {}
                state = EditLockState.Reader(
                    r.lock,
                    "Vous n'avez plus la main sur cette fiche (connexion perdue trop " +
                        "longtemps). Vos modifications non enregistrées ont été mises de côté.",
                )
            }
        }
    }

    private suspend fun noticeNewDrafts(latest: Long) {
        // Draft ids only grow. latestDraftId moves before the fetch, so a failed fetch is not
        // retried for the same id.
        if (latest <= latestDraftId) return
        latestDraftId = latest
        val list = try { EditLockLogic.proposed(post("drafts").drafts) } catch (_: ApiException) { return }
        if (list.isEmpty()) return
        drafts = list
        compareReadOnly = false
        showCompare = true
        val who = list.first().userName ?: "Quelqu'un"
        notice = "$who a voulu modifier cette fiche pendant que vous aviez la main : rien " +
            "n'a été enregistré, comparez ses modifications."
    }

    private suspend fun yieldNow(lock: EditLockInfo?) {
        // Mettre le brouillon de côté PUIS céder.
        try { post("release", draftExtra()) } catch (_: ApiException) {}
        state = EditLockState.Reader(lock, EditLockLogic.yieldedText(lock?.takeoverByName))
    }

    /** Reprendre la main (retentatives jusqu'à la passation effective). */
    suspend fun takeover() {
        busy = true
        error = null
        try {
            val r = post("takeover")
            when (r.status) {
                "acquired" -> {
                    applyAcquired(post("acquire"))
                    notice = "Vous avez la main. Si la fiche a été enregistrée entre-temps, " +
                        "rouvrez-la pour partir de la dernière version."
                }
                "requested" -> {
                    state = EditLockLogic.stateAfterAcquire(r)
                    // Up to 30 polls, 3 s apart, wait about 90 s for the other editor to yield.
                    // busy stays true for the whole wait.
                    repeat(30) {
                        delay(3_000)
                        val again = post("acquire")
                        if (again.status == "acquired") {
                            applyAcquired(again)
                            notice = "Vous avez la main."
                            return
                        }
                    }
                    state = EditLockState.Reader(
                        r.lock,
                        "La personne qui a la main n'a pas encore cédé : réessayez dans un instant.",
                    )
                }
                else -> state = EditLockLogic.stateAfterAcquire(r)
            }
        } catch (e: ApiException) {
            error = e.message
        } finally {
            busy = false
        }
    }

    /** Consulter les modifications mises de côté (ouvre la comparaison). */
    suspend fun openDrafts() {
        busy = true
        error = null
        try {
            drafts = EditLockLogic.proposed(post("drafts").drafts)
            // A non-editor may view drafts but not resolve them.
            compareReadOnly = state !is EditLockState.Editor
            if (drafts.isEmpty()) notice = "Aucune modification mise de côté sur cette fiche."
            else showCompare = true
        } catch (e: ApiException) {
            error = e.message
        } finally {
            busy = false
        }
    }

    /** Résoudre une comparaison. Retourne true si la résolution a abouti. */
    suspend fun resolve(d: EditLockDraftItem, action: String): Boolean {
        busy = true
        error = null
        return try {
            post("drafts/resolve", mapOf("draft_id" to d.id, "action" to action))
            // The resolved draft is dropped locally, and the sheet closes after the last one.
            drafts = drafts.filterNot { it.id == d.id }
            if (drafts.isEmpty()) showCompare = false
            true
        } catch (e: ApiException) {
            error = e.message
            false
        } finally {
            busy = false
        }
    }

    /** L'écran a enregistré la fiche : rebaser sur l'état sauvegardé. */
    fun markSaved() {
        // Saved values become the new baseline, so the next heartbeat sends no draft for them.
        initial = current()
        lastSent = initial
    }

    // Scope lié au process, indépendant de l'écran, pour la relâche de sortie.
    companion object {
        private val releaseScope =
            kotlinx.coroutines.CoroutineScope(
                kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
            )
    }

    /** Relâcher le verrou (sortie de l'écran) sans attendre la réponse :
     *  la requête part sur le scope processus. */
    fun release() {
        if (state !is EditLockState.Editor || session == null) return
        // Only an editor has a lock to give back; readers and sessionless controllers send
        // nothing.
        val extra = draftExtra() // calculé côté appelant (current() hors coroutine)
        releaseScope.launch {
            try {
                // Nothing awaits this job, so every failure is swallowed here.
                post("release", extra)
            } catch (_: Exception) {}
        }
    }
}
