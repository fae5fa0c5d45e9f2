package com.renmefen.mobile.data

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Enregistrement du jeton FCM auprès du serveur.
 * - Firebase ne s'initialise que si ses clés sont renseignées ; tant qu'elles sont vides, les
 *   notifications push restent inactives, sans erreur.
 * - `activeKey` suit la paire identifiant+tenant dont le jeton a été accepté par le serveur.
 */
object KrmPush {
    private const val TAG = "KrmPush"
    private const val PATH = "api/v1/mobile/notifications/push-token"

    /**
     * SupervisorJob keeps one failed send from cancelling later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var configured: Boolean = false
        private set
    @Volatile
    private var activeKey: String? = null

    private fun keyOf(session: SessionStore.Session): String {
        // Null tenant gives an empty suffix, e.g. id 42 gives "42|" and with tenant "t1" gives
        // "42|t1".
        return "${session.id}|${session.tenantUuid ?: ""}"
    }

    fun isActiveFor(session: SessionStore.Session?): Boolean {
        return configured && session?.token != null && activeKey == keyOf(session)
    }

    /** Initialise Firebase si la configuration est présente ; sans effet sinon. */
    fun init(context: Context) {
        // Clés Firebase : identifiant d'application, clé d'API, projet, expéditeur.
        val keysPresent = listOf("", "", "", "").all { it.isNotBlank() }
        if (!keysPresent) {
            Log.i(TAG, "Firebase non configuré (krm.firebase.* vides) : notifications push inactives.")
            return
        }
        try {
            // Reuses an existing FirebaseApp, because initializing the default app a second time
            // throws.
            if (FirebaseApp.getApps(context).isEmpty()) {
                val opts = FirebaseOptions.Builder()
                    .setApplicationId("")
                    .setApiKey("")
                    .setProjectId("")
                    .setGcmSenderId("")
                    .build()
                FirebaseApp.initializeApp(context, opts)
            }
            configured = true
        } catch (t: Throwable) {
            Log.w(TAG, "Initialisation Firebase impossible : ${t.message}")
            configured = false
        }
    }

    /** Jeton FCM courant, borné dans le temps, ou null en cas d'échec / de non-disponibilité. */
    suspend fun currentToken(): String? {
        if (!configured) return null
        // After 15 s this returns null, and register then skips the send.
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { cont ->
                try {
                    // The isActive checks below skip callbacks that arrive after the timeout has
                    // cancelled the wait.
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener { token -> if (cont.isActive) cont.resume(token) }
                        .addOnFailureListener { error ->
                            Log.w(TAG, "Jeton FCM indisponible : ${error.message}")
                            if (cont.isActive) cont.resume(null)
                        }
                } catch (t: Throwable) {
                    // Resolves to null if FCM throws before a listener is attached, instead of
                    // waiting out the full timeout.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /** Récupère le jeton courant et le synchronise au serveur. */
    fun register(session: SessionStore.Session?) {
        if (!configured || session?.token == null) return
        scope.launch {
            val token = currentToken() ?: return@launch
            send(session, token)
        }
    }

    /** Jeton renouvelé par FCM : on le ré-enregistre auprès du serveur. */
    fun onNewToken(session: SessionStore.Session?, token: String) {
        if (session?.token == null || token.isBlank()) return
        scope.launch { send(session, token) }
    }

    private suspend fun send(session: SessionStore.Session, token: String) {
        try {
            ApiClient.callVoid(
                session = session,
                method = "POST",
                path = PATH,
                body = mapOf("token" to token, "provider" to "fcm"),
            )
            // Set only after the server accepted the token.
            activeKey = keyOf(session)
        } catch (t: Throwable) {
            Log.w(TAG, "Enregistrement du jeton refusé : ${t.message}")
            // Clears the key only if it belongs to this session, so a failed send for an older
            // session never erases a newer registration.
            if (activeKey == keyOf(session)) activeKey = null
        }
    }

    /** Oublie le jeton de cet appareil côté serveur. Best-effort, borné dans le temps pour ne
     *  jamais bloquer l'appelant si le réseau n'est pas prêt. */
    suspend fun unregister(session: SessionStore.Session?) {
        if (session?.token == null) return
        // Cleared before the request, so isActiveFor is false even if the DELETE fails or times
        // out.
        activeKey = null
        // Capped at 4 s; failures are swallowed by runCatching and a timeout yields null.
        withTimeoutOrNull(4_000) {
            runCatching {
                ApiClient.callVoid(session, "DELETE", PATH)
            }
        }
    }
}
