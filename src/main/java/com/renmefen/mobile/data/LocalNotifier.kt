package com.renmefen.mobile.data

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.renmefen.mobile.Brand
import com.renmefen.mobile.MainActivity
import com.renmefen.mobile.R
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Notifications **locales** (barre Android) : canal générique, canaux par niveau, permission
 * POST_NOTIFICATIONS (Android 13+) et suivi du premier plan.
 */
object LocalNotifier {
    // Canal générique, utilisé quand aucune notification n'a de niveau. Les notifications avec niveau passent
    // par un canal PAR NIVEAU (cf. ensureLevelChannel ci-dessous).
    const val CHANNEL = "krm_updates"

    // Clés d'intention pour le routage "tap → écran" des notifications.
    const val EXTRA_TARGET = "com.renmefen.mobile.NOTIF_TARGET"
    const val EXTRA_NONCE = "com.renmefen.mobile.NOTIF_NONCE"
    private const val PREFS = "krm.notify"

    /**
     * Set only by init; while null, post returns without posting and canPostOs returns false.
     */
    private var app: Context? = null

    /** Jeton secret propre à cette installation, joint aux notifications portant un `EXTRA_TARGET` pour qu'une
     *  autre app ne puisse pas en forger un. Persisté à la 1re demande. */
    fun nonce(context: Context): String {
        val p = prefs(context)
        // The first call creates and stores the token, and later calls read it back, so every
        // notification from this installation carries the same value.
        return p.getString("intent_nonce", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("intent_nonce", it).apply()
        }
    }

    /** Vrai si [intent] porte le nonce de *cette* installation. Comparaison temps-constant
     *  (`MessageDigest.isEqual`). */
    fun isTrusted(context: Context, intent: Intent?): Boolean {
        // An intent with no nonce extra, or a null intent, is never trusted.
        val sent = intent?.getStringExtra(EXTRA_NONCE) ?: return false
        val expected = nonce(context)
        // isEqual takes time independent of where the bytes first differ, so the comparison does
        // not reveal how much of a guessed token matched.
        return MessageDigest.isEqual(sent.toByteArray(),
            expected.toByteArray())
    }
    // Écouteur optionnel posé par l'appelant.
    @Volatile var pushListener: (() -> Unit)? = null

    /** True si l'app est au premier plan (au MOINS une Activity « démarrée », cycle onStart→onStop). */
    @Volatile var foreground = false
        private set
    /** Flux d'observation de [foreground]. Mis à jour à chaque transition onStart/onStop. */
    val foregroundFlow = MutableStateFlow(false)

    /**
     * Count of activities between onStart and onStop. Moving from one activity to another starts
     * the new one before stopping the old, so the count stays above zero.
     */
    private var started = 0

    /** À appeler une fois au démarrage (App.onCreate) : crée le canal et suit le cycle de vie de l'app. */
    fun init(application: Application) {
        app = application
        val channel = NotificationChannel(CHANNEL, "Nouveautés ${Brand.NAME}", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Messages, décisions à prendre et notifications reçus pendant que l'application tourne en arrière-plan."
        }
        application.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { started++; foreground = started > 0; foregroundFlow.value = foreground }
            // Clamped at zero so a stop without a matching start, such as an activity started
            // before init, cannot push the count negative.
            override fun onActivityStopped(activity: Activity) { started = (started - 1).coerceAtLeast(0); foreground = started > 0; foregroundFlow.value = foreground }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Réglages locaux (persistés). "asked" = l'utilisateur a déjà vu la demande de permission → on ne le re-sollicite pas. */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun isEnabled(context: Context) = prefs(context).getBoolean("enabled", true)
    fun setEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean("enabled", value).apply()
    fun askedBefore(context: Context) = prefs(context).getBoolean("asked", false)
    fun markAsked(context: Context) = prefs(context).edit().putBoolean("asked", true).apply()

    /** Vrai si l'app a déjà la permission d'afficher des notifications (Android 13+). */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat
            .checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Vrai si les notifs OS peuvent s'afficher — permission accordée ET notifications de l'app non désactivées
     * dans les paramètres Android. En cas d'erreur de lecture, on suppose que oui.
     */
    fun canPostOs(): Boolean {
        val ctx = app ?: return false
        if (!hasPermission(ctx)) return false
        // If reading the setting fails, posting is assumed possible rather than blocked.
        return try { NotificationManagerCompat.from(ctx).areNotificationsEnabled() } catch (_: Throwable) { true }
    }

    /** Vrai s'il faut (encore) demander la permission OS : Android 13+, pas encore accordée, jamais demandée, et l'user veut les notifs. */
    fun shouldAsk(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 && !hasPermission(context) && !askedBefore(context) && isEnabled(context)

    /** Crée (si absent) le canal dédié à un niveau selon [NotifDecisions.channelSpec] et renvoie son id. */
    private fun ensureLevelChannel(ctx: Context, level: NotifLevel, soundOn: Boolean): String {
        val spec = NotifDecisions.channelSpec(level, soundOn)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so the settings of a given id come from its first
        // creation only.
        if (nm != null && nm.getNotificationChannel(spec.id) == null) {
            val label = buildString {
                append("Notifications · ").append(level.label)
                if (level.key == "critical" || level.key == "important") append(if (spec.sound) " (avec son)" else " (silencieuses)")
            }
            val ch = NotificationChannel(spec.id, label, spec.importance).apply {
                description = "Niveau « ${level.label} » des notifications ${Brand.NAME}."
                if (!spec.sound) setSound(null, null)
                enableVibration(spec.vibrate)
                setShowBadge(level.key != "discreet")
                // An unparsable level color only leaves the lights off; the channel is still
                // created.
                try { lightColor = Color.parseColor(level.color); enableLights(true) } catch (_: Throwable) {}
            }
            nm.createNotificationChannel(ch)
        }
        return spec.id
    }

    /** Publie une notification (no-op si contexte non initialisé ou permission absente). Tap → ouvre l'app.
     *  [target], si fourni, est joint à l'intention avec le nonce de l'installation. [level], s'il est fourni,
     *  route la notification sur le **canal de son niveau**. */
    fun post(
        key: String, title: String, body: String?,
        target: String?,
        level: NotifLevel? = null,
        soundOn: Boolean = true,
    ) {
        val ctx = app ?: return
        // Posting stops here before init or without the permission, with no channel created.
        if (!hasPermission(ctx)) return
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (target != null) {
                putExtra(EXTRA_TARGET, target)
                // The nonce is attached only when there is a target, so isTrusted fails for
                // intents without one.
                putExtra(EXTRA_NONCE, nonce(ctx))
            }
        }
        // The request code comes from the key. With FLAG_UPDATE_CURRENT, a new post with the same
        // key reuses the pending intent and replaces its extras.
        val pi = PendingIntent.getActivity(ctx, key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Without a level, the generic channel is used and soundOn has no effect.
        val channelId = if (level != null) ensureLevelChannel(ctx, level, soundOn) else CHANNEL
        // Priorité pour les appareils qui ignorent les importances de canal.
        val priority = when (level?.key) {
            "important" -> NotificationCompat.PRIORITY_HIGH
            "discreet"  -> NotificationCompat.PRIORITY_MIN
            "critical"  -> NotificationCompat.PRIORITY_HIGH
            else        -> NotificationCompat.PRIORITY_DEFAULT
        }
        // The same key gives the same notification id below, so a repost replaces the earlier
        // notification instead of adding another.
        val n = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_krm)
            .apply { if (level != null) try { setColor(Color.parseColor(level.color)) } catch (_: Throwable) {} }
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)   // son/heads-up à la réception seulement, remises à jour silencieuses
            .setContentIntent(pi)
            .setPriority(priority)
            .build()
        // A failure to post is dropped silently and never reaches the caller.
        try { NotificationManagerCompat.from(ctx).notify(key.hashCode(), n) } catch (_: Throwable) { /* robustesse */ }
    }
}
