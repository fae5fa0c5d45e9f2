/*
 * Shows a calendar screen that fetches planning events for one day, week or month from the mobile
 * API and lists them grouped by day. The chosen period kind is kept in private shared preferences,
 * while the displayed start date, the type filter and the loaded payload live in remembered
 * Compose state. Any change to the period or start triggers a fresh load through a keyed effect,
 * and a pull-to-refresh gesture runs the same load in a separately launched coroutine. Type
 * filtering and day grouping happen locally on the last payload, and PlanningRow draws each
 * occurrence with a colour parsed from a hex code.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Calendrier global (congés, tâches, RDV…). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanningScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    val ctx = LocalContext.current

    // Today's date is recomputed only when the current tenant's timezone changes, so the today
    // highlight and the "Aujourd'hui" target follow the tenant's zone.
    val today = remember(store.currentTenant?.timezone) { PlanningLogic.today(store.currentTenant?.timezone) }
    // The period kind is restored from the stored key, or from null when nothing was saved;
    // PlanningPeriod.of decides what that null maps to.
    var period by remember { mutableStateOf(PlanningPeriod.of(planningPrefs(ctx).getString(PREF_PERIOD, null))) }
    // Start is seeded once from the restored period and today; after that it only changes through
    // the arrows, the "Aujourd'hui" chip or selectPeriod.
    var start by remember { mutableStateOf(period.start(today)) }
    var data by remember { mutableStateOf<PlanningPayload?>(null) }
    // An empty string means no type filter; any other value must equal an event's type exactly, as
    // listed in PLANNING_TYPES.
    var type by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, it hides the "Aujourd'hui" chip and chooses the anchor
    // used by selectPeriod.
    val containsToday = period.contains(today, start)

    // Charge le planning de la période affichée.
    suspend fun load() {
        loading = true
        // The period and start used for the request are captured so that a response can be checked
        // against what is displayed when it arrives.
        val from = start
        val shown = period
        try {
            val payload = store.requireSession().let { session ->
                ApiClient.call<PlanningPayload>(
                    session, "GET", "api/v1/mobile/planning",
                    query = mapOf(
                        "from" to start.toString(),
                        "to" to period.end(start).toString(),
                    ),
                )
            }
            // If the user moved to another range while the request was in flight, the response is
            // dropped, and the effect restarted for the new range is the one that fills data.
            if (from != start || shown != period) return
            data = payload
            error = null
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so that a restarted LaunchedEffect or a closed screen stops
            // the load instead of being reported as an error by the generic handler below.
            throw ex
        } catch (ex: Exception) {
            // On failure the previous data is kept as it was, so a failed pull-to-refresh leaves
            // the list visible under the error banner.
            error = store.errorText(ex)
        }
        loading = false
    }

    // Recharge si la période change et à l'entrée sur l'écran.
    LaunchedEffect(period, start) {
        // Clearing data first makes the list show the spinner instead of the previous range's
        // events while the new range loads.
        data = null
        load()
    }

    /** Changer de période garde la référence : aujourd'hui si la période affichée le contient, sinon son début. */
    fun selectPeriod(p: PlanningPeriod) {
        if (p == period) return
        // Example: when the shown week contains today and Month is chosen, the month is built
        // around today; when browsing a past week, the new period is built from that week's start
        // date instead.
        val reference = if (containsToday) today else start
        period = p
        start = p.start(reference)
        // Only the period kind is saved, not the start date, so a new screen instance opens on the
        // range that contains today.
        planningPrefs(ctx).edit().putString(PREF_PERIOD, p.key).apply()
    }

    // Filtering is done locally on the last payload, so changing the type chip never triggers a
    // network call.
    val events = (data?.events ?: emptyList()).filter { type.isEmpty() || it.type == type }
    // Grouping is remembered against the period, the start and the filtered events, so it is
    // redone only when one of them changes.
    val groups = remember(period, start, events) { PlanningLogic.groups(period, start, events) }
    val periodWord = when (period) {
        PlanningPeriod.DAY -> "ce jour-là"
        PlanningPeriod.WEEK -> "cette semaine"
        PlanningPeriod.MONTH -> "ce mois-ci"
    }

    KrmScaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            KrmPageHeader(
                icon = Icons.Filled.CalendarMonth,
                title = "Planning",
                subtitle = "Congés, tâches, rendez-vous et événements",
            )
            KrmSegmented(
                options = PlanningPeriod.entries.map { it.key to it.label },
                selected = period.key,
                onSelect = { selectPeriod(PlanningPeriod.of(it)) },
                modifier = Modifier.padding(KrmTheme.spacing, 6.dp),
            )
            // Navigation temporelle dans la période + action « Aujourd'hui ».
            Row(
                Modifier.fillMaxWidth().background(KrmTheme.cardBackground)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrows move start by one whole period backward or forward, which changes the
                // effect key and reloads.
                IconButton(onClick = { start = period.shifted(start, -1) }) { Text("<") }
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        PlanningLogic.title(period, start), color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(15, FontWeight.SemiBold), textAlign = TextAlign.Center,
                    )
                    if (!containsToday) {
                        // Jumps back to the range of the current kind that contains today.
                        KrmSoftChip("Aujourd'hui", false, onClick = { start = period.start(today) })
                    }
                }
                IconButton(onClick = { start = period.shifted(start, 1) }) { Text(">") }
            }
            KrmDivider()
            // Filtre par type d'événement.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selecting a chip only sets the filter; the chip shown as selected is the one
                // whose value equals type.
                PLANNING_TYPES.forEach { (value, label) ->
                    KrmChip(label, type == value, onClick = { type = value })
                }
            }
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
            // The value is compared with false explicitly, so the notice stays hidden while data
            // is null, before the first payload arrives.
            if (data?.hasEmployee == false) {
                Text(
                    "Aucune fiche employé n'est liée à votre compte : vos congés n'apparaissent pas ici.",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                )
            }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // Runs in the remembered scope with ApiCacheBypass in its coroutine
                        // context, separately from the LaunchedEffect, and sets refreshing before
                        // and after the same load.
                        refreshing = true; load(); refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // The spinner appears only while nothing is loaded for the current range;
                    // during a pull-to-refresh data is kept, so the existing rows stay on screen.
                    if (loading && data == null) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = primary)
                            }
                        }
                    } else if (groups.isEmpty()) {
                        // When there are no groups, the wording depends on whether a type filter
                        // is active, e.g. "Rien de ce type cette semaine." for a filtered empty
                        // week.
                        item {
                            Text(
                                if (type.isEmpty()) "Rien de prévu $periodWord." else "Rien de ce type $periodWord.",
                                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                                modifier = Modifier.padding(KrmTheme.spacing),
                            )
                        }
                    }
                    // Each group pairs a day with its occurrences; the day heading uses the
                    // primary colour only when that day is today.
                    groups.forEach { (day, occurrences) ->
                        item {
                            Text(
                                day.toString(),
                                color = if (day == today) primary else KrmTheme.Gray.g500,
                                style = KrmTheme.captionFont,
                                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                            )
                        }
                        items(occurrences) { PlanningRow(it, primary) }
                    }
                }
            }
        }
    }
}

/**
 * Name of the private preferences file that holds the planning settings.
 */
private const val PLANNING_PREFS = "krm_planning"

/**
 * Key under which the key string of the chosen period is saved.
 */
private const val PREF_PERIOD = "period"

/** Préférences du planning. */
private fun planningPrefs(ctx: Context) =
    ctx.getSharedPreferences(PLANNING_PREFS, Context.MODE_PRIVATE)

/** Types proposables en filtre. */
private val PLANNING_TYPES = listOf(
    "" to "Tout",
    "leave" to "Congés",
    "task" to "Tâches",
    "appointment" to "Rendez-vous",
    "event" to "Événements",
    "intervention" to "Interventions",
    "absence_paie" to "Paie",
)

/** Couleur lue depuis un code hexadécimal, ou la couleur de repli si le code est invalide. */
private fun hexColor(hex: String?, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

/** Ligne d'une occurrence : pastille, titre, détail et badge éventuel. */
@Composable
internal fun PlanningRow(o: PlanningOccurrence, primary: Color) {
    val e = o.event
    // Uses the event's hex colour, or primary when the code is missing or cannot be parsed; this
    // colour tints both the dot and the badge.
    val color = hexColor(PlanningLogic.colorHex(e), primary)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Pastille couleur.
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null title, or one that is blank after trimming, falls back to the label of the
            // event type.
            Text(
                e.title?.trim()?.ifBlank { null } ?: PlanningLogic.typeLabel(e.type),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(14, FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                PlanningLogic.detailLine(o),
                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge is optional; when present, its text uses the row colour and its pill
        // background uses the same colour at 12% opacity.
        PlanningLogic.badge(e)?.let { badge ->
            Text(
                badge,
                color = color,
                style = KrmTheme.font(11, FontWeight.SemiBold),
                maxLines = 1,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.12f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}
