/*
 * Turns push messages and token changes into app actions. Each new token goes to KrmPush with the
 * current session, which is read on every access and becomes null if the lookup throws. Each
 * message is reduced to a title, body, link and id. It is then handed to a foreground listener, or
 * posted as a local notification gated by stored preferences.
 */
package com.renmefen.mobile.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renmefen.mobile.Brand
import com.renmefen.mobile.KrmApp

/**
 * Receives FCM pushes + token rotations.
 */
class KrmMessagingService : FirebaseMessagingService() {

    private val session: SessionStore.Session?
        get() = runCatching { (application as KrmApp).authRepository.session }.getOrNull()

    override fun onNewToken(token: String) {
        KrmPush.onNewToken(session, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val notif = message.notification
        val title = notif?.title ?: data["title"] ?: Brand.NAME
        val body = notif?.body ?: data["body"]
        // A non-blank deep_link wins, and only the action_url fallback is made absolute.
        val deepLink = data["deep_link"]?.takeIf { it.isNotBlank() }
            ?: data["action_url"]?.takeIf { it.isNotBlank() }?.let { absoluteUrl(it) }
        // The id comes from notification_id with a "notif-" prefix, then the message id, then the
        // current time.
        val notificationId = data["notification_id"]?.let { "notif-$it" }
            ?: message.messageId
            ?: "push-${System.currentTimeMillis()}"

        // Foreground banner path — let the listener decide.
        if (LocalNotifier.foreground) {
            LocalNotifier.pushListener?.let { listener ->
                runCatching { listener.invoke() }
                // This returns only when a listener is set; with none, the message falls through
                // to the background path.
                return
            }
        }
        // Background path — filtered by the device's per-level preferences.
        val prefs = NotifPrefs.load(NotifPrefs.serverKey(session))
        // A missing or unknown level takes the else branch, which is gated by the prefs.os flag
        // alone.
        val levelKey = data["level"]?.trim()?.lowercase()?.takeIf(NotifLevelKey::isKnown)
        if (levelKey != null) {
            val level = NotifRegistry.levels.of(levelKey)
            if (!prefs.os || !level.behavior.os) return
            runCatching { LocalNotifier.post(notificationId, title, body, deepLink, level, NotifDecisions.soundEnabled(level, prefs)) }
        } else {
            if (!prefs.os) return
            runCatching { LocalNotifier.post(notificationId, title, body, deepLink) }
        }
    }

    private fun absoluteUrl(url: String): String {
        if (url.contains("://")) return url
        val base = session?.baseUrl?.trimEnd('/') ?: ""
        return base + "/" + url.trimStart('/')
    }
}
