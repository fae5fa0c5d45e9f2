package com.renmefen.mobile.data

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Suivi de position avec consentement (opt-in). Les points sont collectés puis envoyés par lots
 * sur POST api/v1/mobile/locations.
 *
 * Pause volontaire : le compagnon peut suspendre son suivi via PUT api/v1/mobile/locations/privacy.
 * La pause désinscrit les mises à jour GPS et aucun point n'est bufferisé pendant la pause.
 * L'état est par-utilisateur : [configure] le réinitialise au changement de session. Le bouton de
 * consentement reste local.
 */
object LocationTracker {

    private const val PRIVACY_PATH = "api/v1/mobile/locations/privacy"

    private lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the flush loop or the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private const val PREFS = "krm_tracking"
    private const val KEY_OPTIN = "optin"

    var settings: TrackingSettings by mutableStateOf(TrackingSettings.disabled); private set
    var optIn by mutableStateOf(false); private set
    /** Vrai tant que l'enregistrement GPS est actif (consentement + paramètres + pause levée). */
    var isRunning by mutableStateOf(false); private set
    var pendingCount by mutableStateOf(0); private set
    var lastSentAt: Date? by mutableStateOf(null); private set
    var lastError: String? by mutableStateOf(null); private set

    /** Pause volontaire (null = inconnu/non chargé). */
    var privacy: LocationPrivacyState? by mutableStateOf(null); private set
    /** Motif du dernier refus métier du réglage (null sinon). */
    var privacyRefusal: String? by mutableStateOf(null); private set
    /** Erreur au chargement/enregistrement du réglage. */
    var privacyError: String? by mutableStateOf(null); private set
    /** Un enregistrement du réglage est en cours : le toggle est verrouillé. */
    var privacySaving by mutableStateOf(false); private set

    /** État de pause résolu pour l'affichage. */
    val privacyDisplay: LocationPrivacyDisplay
        get() = LocationPrivacyDisplay.from(privacy, privacyRefusal)

    private var buffer = mutableListOf<Map<String, Any?>>()
    private var lastPoint: Location? = null
    private var flushJob: Job? = null
    private var session: SessionStore.Session? = null
    private var listening = false // un abonnement requestLocationUpdates est actif

    /** Le serveur autorise-t-il le suivi pour ce compte ? */
    val canOffer: Boolean get() = settings.enabled == true
    /** Restaure l'opt-in depuis le disque. */
    fun init(context: Context) {
        // The application context is kept so that no Activity outlives its screen through this
        // object.
        appContext = context.applicationContext
        optIn = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_OPTIN, false)
    }

    fun configure(settings: TrackingSettings, session: SessionStore.Session?) {
        // Changement de session : l'état de pause est par-utilisateur, jamais transféré.
        if (session?.id != this.session?.id) {
            privacy = null
            privacyRefusal = null
            privacyError = null
            buffer = mutableListOf()
            pendingCount = 0
            lastPoint = null
        }
        this.settings = settings
        this.session = session
        reevaluate()
        // The first reevaluate runs with privacy cleared, so tracking may start before the pause
        // state loads. refreshPrivacy later stops it if needed.
        if (session?.token != null) scope.launch { refreshPrivacy() }
    }

    fun updateOptIn(value: Boolean) {
        optIn = value
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_OPTIN, value).apply()
        lastError = null
        reevaluate()
    }

    private fun reevaluate() {
        // Une pause active coupe l'enregistrement, sauf pour un utilisateur hors de la plage horaire.
        val privacyBlocks = privacy?.let {
            // An active pause does not stop the subscription for a user outside the hours scope.
            it.pausesTracking() && !it.isOutsideHoursScope
        } ?: false
        // Only an explicit true in settings.enabled allows tracking.
        val should = settings.enabled == true && optIn && session?.token != null && !privacyBlocks
        // A failed start leaves isRunning false, so the next reevaluate tries again.
        if (should && !isRunning) start()
        else if (!should && isRunning) stop()
    }

    @SuppressLint("MissingPermission") // la permission est vérifiée juste avant
    private fun start() {
        if (!LocationHelper.hasPermission(appContext)) {
            lastError = "Autorisation de localisation refusée"
            // A missing permission also clears the saved opt-in, so the user must opt in again.
            optIn = false
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPTIN, false).apply()
            return
        }
        // Without a LocationManager, start returns with isRunning still false and no error set.
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Cadence calée sur les réglages serveur, avec des planchers.
        val minDist = maxOf(10, settings.minDistanceM ?: 100).toFloat()
        // Updates are requested at half the flush interval. intervalS 120 (or null) gives 60_000
        // ms, and intervalS 10 is raised to 30, giving 15_000 ms.
        val minTime = maxOf(30, settings.intervalS ?: 120) * 1000L / 2

        // Tous les fournisseurs actifs : « fused » (API 31+), gps et réseau.
        val providers = buildList {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)
            ) add(LocationManager.FUSED_PROVIDER)
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }
        if (providers.isEmpty()) {
            lastError = "Localisation indisponible sur cet appareil"
            return // isRunning reste false : on n’affirme pas un suivi qui ne tourne pas
        }
        var subscribed = 0
        providers.forEach { provider ->
            try {
                // Callbacks arrive on the main looper, on the same thread as the Main scope that
                // mutates the buffer.
                lm.requestLocationUpdates(provider, minTime, minDist, listener, Looper.getMainLooper())
                subscribed++
            } catch (e: Exception) {
                // Un fournisseur refusé n'annule pas les autres fournisseurs déjà inscrits.
            }
        }
        if (subscribed == 0) {
            lastError = "Localisation indisponible sur cet appareil"
            return // isRunning reste false : on n’affirme pas un suivi qui ne tourne pas
        }
        listening = true
        isRunning = true
        // The previous loop is cancelled first so two timed flush loops never run at once.
        flushJob?.cancel()
        val every = maxOf(30, settings.intervalS ?: 120) * 1000L
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first timed send happens one interval after start,
                // for example 120 s.
                delay(every)
                flush()
            }
        }
    }

    private fun stop() {
        // removeUpdates is only called when a subscription succeeded. A start that returned early
        // never set listening.
        if (listening) {
            try {
                (appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                    ?.removeUpdates(listener)
            } catch (e: Exception) {
                // échec de désinscription ignoré
            }
            listening = false
        }
        flushJob?.cancel()
        flushJob = null
        isRunning = false
        // flush reads the session when it runs. configure assigns the new session before
        // reevaluate, so a stop caused by logout finds no token and sends nothing.
        scope.launch { flush() } // envoie le tampon restant
    }

    private fun onLocation(loc: Location) {
        // Pause active : aucun point collecté.
        if (privacy?.pausesTracking() == true) return
        // Ignore les mesures imprécises.
        if (loc.hasAccuracy() && loc.accuracy > 250f) return
        val minDist = maxOf(10, settings.minDistanceM ?: 100).toFloat()
        lastPoint?.let { last ->
            if (loc.distanceTo(last) < minDist && (loc.time - last.time) < 60_000) return
        }
        lastPoint = loc
        buffer.add(
            mapOf(
                "lat" to loc.latitude,
                "lng" to loc.longitude,
                "accuracy_m" to (if (loc.hasAccuracy()) loc.accuracy.toInt() else null),
                "speed_kmh" to (if (loc.hasSpeed()) (loc.speed * 3.6f).toInt() else null),
                "heading" to (if (loc.hasBearing()) loc.bearing.toInt() else null),
                "recorded_at" to iso.format(Date(loc.time)),
            )
        )
        pendingCount = buffer.size
        // Reaching 25 points sends a batch at once, in addition to the timed loop.
        if (buffer.size >= 25) scope.launch { flush() }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // --- Pause volontaire -------------------------------

    /**
     * Lit le réglage serveur. Une réponse arrivée après un changement de session est ignorée.
     */
    suspend fun refreshPrivacy() {
        val snapshot = session ?: return
        if (snapshot.token == null) return
        val result = try {
            LocationPrivacyResult.fromData(
                ApiClient.call<Any>(snapshot, Any::class.java, "GET", PRIVACY_PATH)
            )
        } catch (e: ApiException) {
            LocationPrivacyResult.fromError(e.code, e.message, e.status)
        } catch (e: Exception) {
            return // erreur inattendue : l'état précédent est conservé
        }
        if (session?.id != snapshot.id) return // changement de session en vol : résultat périmé ignoré
        applyPrivacy(result)
    }

    /**
     * Enregistre la pause côté serveur. [privacySaving] verrouille le toggle pendant l'appel ;
     * l'état n'est appliqué qu'au retour du serveur, puis [reevaluate] coupe ou relance les mises
     * à jour GPS.
     */
    suspend fun setPrivacy(on: Boolean) {
        val snapshot = session ?: return
        if (snapshot.token == null) return
        privacySaving = true
        privacyError = null
        val result = try {
            LocationPrivacyResult.fromData(
                ApiClient.call<Any>(
                    snapshot, Any::class.java, "PUT", PRIVACY_PATH,
                    body = mapOf("enabled" to on)
                )
            )
        } catch (e: ApiException) {
            // Hors ligne distinguable d'un échec métier.
            if (e.code == "NETWORK") LocationPrivacyResult.Failed("Hors ligne : réglage non enregistré")
            else LocationPrivacyResult.fromError(e.code, e.message, e.status)
        } catch (e: Exception) {
            LocationPrivacyResult.Failed(e.message ?: "Réglage non enregistré")
        } finally {
            // The lock is released before the session check, so it also clears when a stale result
            // is ignored.
            privacySaving = false
        }
        if (session?.id != snapshot.id) return // changement de session en vol : résultat périmé ignoré
        applyPrivacy(result)
    }

    private fun applyPrivacy(result: LocationPrivacyResult) {
        when (result) {
            is LocationPrivacyResult.State -> {
                privacy = result.state
                privacyRefusal = null
                privacyError = null
            }
            is LocationPrivacyResult.Refused -> {
                // Refus métier : le motif est exposé et la pause est levée dans l'état local.
                privacyRefusal = result.reason
                privacyError = null
                // If no state was loaded yet, privacy stays null.
                privacy = privacy?.copy(enabled = false)
            }
            LocationPrivacyResult.Unsupported -> {
                // Réglage non pris en charge par le serveur : état inconnu.
                privacy = null
                privacyRefusal = null
            }
            is LocationPrivacyResult.Failed -> {
                // Échec : l'état précédent est conservé, seule l'erreur est exposée.
                privacyError = result.message
            }
        }
        reevaluate() // applique immédiatement l'arrêt ou la reprise du suivi
    }

    /**
     * Envoie le tampon au serveur. Le tampon est vidé AVANT l'appel (les points ajoutés pendant
     * l'envoi restent pour le prochain flush) et le lot est RESTITUÉ en tête en cas d'erreur
     * (plafonné à 500 points). Le renvoi peut créer des doublons de points.
     *
     * Sur refus durable (TRACKING_DISABLED ou HTTP_403), le lot n'est PAS restitué et le suivi est
     * coupé (settings.enabled = false), sans toucher à optIn.
     */
    suspend fun flush() {
        val snapshot = session ?: return
        // An empty buffer sends no request.
        if (snapshot.token == null || buffer.isEmpty()) return
        val points = buffer.toList()
        // The buffer is swapped before the suspending call, so points collected during the send
        // land in the new list and are not lost when the batch is restored.
        buffer = mutableListOf()
        pendingCount = 0
        val body = mapOf("device" to "android ${android.os.Build.MODEL}", "source" to "mobile", "points" to points)
        try {
            // Envoi sur IO ; la réponse est ignorée.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                ApiClient.callVoid(snapshot, "POST", "api/v1/mobile/locations", body)
            }
            lastSentAt = Date()
            lastError = null
        } catch (e: ApiException) {
            // The batch is dropped and settings disabled, but optIn is kept. Tracking restarts
            // once configure brings enabled settings again.
            if (e.code == "TRACKING_DISABLED" || e.code == "HTTP_403") {
                // Refus durable : lot abandonné, pas de renvoi ; on coupe le suivi.
                lastError = "Géolocalisation désactivée par votre organisation"
                settings = settings.copy(enabled = false)
                reevaluate()
            } else {
                // Autre erreur : on restitue en tête (plafond 500).
                buffer = (points + buffer).takeLast(500).toMutableList()
                pendingCount = buffer.size
                lastError = e.message
            }
        } catch (e: Exception) {
            // Erreur inattendue non typée : on restitue, on ne suppose pas un refus durable.
            buffer = (points + buffer).takeLast(500).toMutableList()
            pendingCount = buffer.size
            lastError = e.message
        }
    }

    // Horodatage ISO-8601 en UTC.
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
