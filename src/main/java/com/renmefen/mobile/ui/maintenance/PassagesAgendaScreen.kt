/*
 * Loads maintenance passages from a repository and shows them as one scrolling agenda: an optional
 * scope notice, overdue passages first, a control that widens the window into past months, then
 * the remaining passages grouped under month headers. The local suspend `load()` computes a date
 * window from `monthsBack`, calls `repo.passages` and writes the results into remembered state,
 * which the list reads on recomposition. The first load runs from `LaunchedEffect`, and later
 * loads run when the "load earlier" control is tapped. Tapping a row goes through `openPassage`,
 * and private helpers turn an event's state key, month key and dates into colours and French
 * labels.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmStatus
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.launch

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French month names are lower-case, so `monthLabel` capitalises the first letter after
 * formatting.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)
private val dayFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

// ─── Passages planifiés — agenda de dates ────────────────────────────────────
//
// La liste des passages, triée par date, groupée par mois. Tap → l'inspection
// (passage précis) ou le contrat. "Charger les précédents" élargit la période
// demandée vers les mois passés.
@Composable
fun PassagesAgendaScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session object changes and null without a session; `load()` then
    // returns early without clearing `loading`, so the "Chargement…" placeholder stays.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    val events = remember { mutableStateOf<List<PassageEventDto>>(emptyList()) }
    val overdue = remember { mutableStateOf<List<PassageEventDto>>(emptyList()) }
    val passagesScope = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Number of months before the current one included in the request window; it starts at 0 and
    // each "load earlier" tap adds 3.
    val monthsBack = remember { mutableStateOf(0) }

    suspend fun load() {
        if (repo == null) return
        error.value = null
        // Window start is the first day of the month `monthsBack` months ago, in ISO form; in June
        // with `monthsBack` at 3 this is the first of March. The end is always 180 days after
        // today.
        val from = YearMonth.now().minusMonths(monthsBack.value.toLong()).atDay(1).toString()
        val to = LocalDate.now().plusDays(180).toString()
        try {
            val resp = repo.passages(from, to)
            // Null lists in the response become empty; on failure the previous lists stay and only
            // `error` changes.
            events.value = resp.passages ?: emptyList()
            overdue.value = resp.overdue ?: emptyList()
            passagesScope.value = resp.scope
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // Runs after both success and failure, which re-enables the "load earlier" control.
        loading.value = false
    }

    // Keyed on `repo`, so a new session triggers a fresh load and an unchanged one does not.
    LaunchedEffect(repo) { load() }

    // `toSortedMap` orders month keys as strings; keys in the year-month form that `monthLabel`
    // parses sort chronologically this way.
    val grouped = remember(events.value) {
        events.value.groupBy { it.monthKey }.toSortedMap()
    }

    KrmScaffold(title = "Passages planifiés", onBack = { nav.popBackStack() }) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The error is shown above whatever data the last successful load left in place.
            error.value?.let { msg ->
                item {
                    Text(
                        msg,
                        color = KrmStatus.tint("danger"),
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    )
                }
            }

            // Portée limitée aux passages assignés : notice.
            if (passagesScope.value == "assigned") {
                item(key = "scope") {
                    Text(
                        "Seuls les passages qui vous sont assignés sont affichés.",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    )
                }
            }

            // En retard — en tête.
            if (overdue.value.isNotEmpty()) {
                item(key = "h-overdue") {
                    Text(
                        "En retard (${overdue.value.size})",
                        style = KrmTheme.font(12, FontWeight.Bold),
                        color = KrmStatus.tint("danger"),
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    )
                }
                // The "o-" prefix keeps these keys distinct from month-group keys for the same
                // passage, because lazy list keys must be unique. The contract UUID stands in when
                // there is no schedule UUID.
                items(
                    overdue.value.sortedBy { it.start },
                    key = { "o-${it.scheduleUuid ?: it.contractUuid}-${it.start}-${it.passage}" },
                ) { e -> PassageRow(e) { openPassage(nav, e) } }
            }

            // Charger les précédents.
            item(key = "load-earlier") {
                Text(
                    "Charger les mois précédents",
                    style = KrmTheme.font(13, FontWeight.SemiBold),
                    color = KrmStatus.tint("info"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !loading.value) {
                            // `loading` is set first so the control disables at once, which stops
                            // repeated taps from launching overlapping loads.
                            loading.value = true
                            // The step must happen before `load()`, because `load()` reads
                            // `monthsBack` to compute the window start.
                            monthsBack.value = monthsBack.value + 3
                            scope.launch { load() }
                        }
                        .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                )
            }

            // Each month produces a header item followed by its passages, in sorted month order.
            grouped.forEach { (month, list) ->
                item(key = "h-$month") {
                    Text(
                        monthLabel(month),
                        style = KrmTheme.font(12, FontWeight.Bold),
                        color = KrmTheme.Gray.g500,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    )
                }
                // Rows are sorted by the raw `start` string, which matches date order for ISO
                // dates.
                items(list.sortedBy { it.start }, key = { "${it.contractUuid}-${it.start}-${it.passage}" }) { e ->
                    PassageRow(e) { openPassage(nav, e) }
                }
            }

            // The placeholder appears only while nothing is loaded yet; during a "load earlier"
            // refresh the existing rows stay visible instead.
            if (loading.value && events.value.isEmpty()) item {
                Text(
                    "Chargement…",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                    modifier = Modifier.padding(KrmTheme.spacing),
                )
            }
            // The empty message is suppressed when an error is shown, so the two texts never
            // appear together.
            if (!loading.value && events.value.isEmpty() && error.value == null) item {
                Text(
                    "Aucun passage planifié.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                    modifier = Modifier.padding(KrmTheme.spacing),
                )
            }
        }
    }
}

/**
 * A schedule UUID takes precedence and opens the specific inspection; otherwise the contract
 * opens, and with neither UUID the tap does nothing.
 */
private fun openPassage(nav: NavController, e: PassageEventDto) {
    val sched = e.scheduleUuid
    if (sched != null) nav.navigate("maintenance/inspection/$sched")
    else e.contractUuid?.let { nav.navigate("maintenance/contract/$it") }
}

@Composable
private fun PassageRow(e: PassageEventDto, onClick: () -> Unit) {
    val color = stateColor(e.stateKey)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An empty `Column` clipped to a circle draws the 10 dp status dot.
        Column(Modifier.size(10.dp).clip(CircleShape).background(color)) {}
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                e.contractName ?: "Contrat",
                style = KrmTheme.font(14, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(dateLabel(e), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
        Text(
            stateLabel(e.stateKey),
            style = KrmTheme.font(10, FontWeight.Bold),
            color = color,
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(color.copy(alpha = 0.1f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

private fun stateColor(k: String): Color {
    // Each state key maps to an enum type, enum key and fallback tone; any unknown key is treated
    // like "scheduled".
    val (type, key, fb) = when (k) {
        "late" -> Triple("inspection_schedule_status", "overdue", "danger")
        "pending" -> Triple("status", "pending", "warning")
        "done" -> Triple("inspection_schedule_status", "completed", "success")
        else -> Triple("inspection_schedule_status", "scheduled", "info")
    }
    // The fallback tone is used when `KrmEnums.tone` returns null for the pair.
    return KrmStatus.tint(KrmEnums.tone(type, key) ?: fb)
}

/**
 * The cases match `stateColor`, so a badge's label and colour always describe the same state.
 */
private fun stateLabel(k: String): String = when (k) {
    "late" -> "En retard"
    "pending" -> "En attente"
    "done" -> "Fait"
    else -> "À venir"
}

/**
 * If the key does not parse as a year-month, the raw key is shown unchanged.
 */
private fun monthLabel(key: String): String =
    runCatching { YearMonth.parse(key).format(monthFmt).replaceFirstChar { it.uppercase() } }.getOrElse { key }

private fun dateLabel(e: PassageEventDto): String {
    // Month-precision passages have no specific day, so no dates are shown.
    if (e.precision == "month") return "Mois entier"
    return runCatching {
        val a = LocalDate.parse(e.start)
        val s = a.format(dayFmt)
        val end = e.end
        // A start on the 5th and an end on the 9th render as "du 5 … au 9 …", with each day
        // formatted by `dayFmt`. A missing end, or one equal to the start, shows only the start
        // day. Any parse failure falls back to the raw start string.
        if (end != null && end != e.start) "du $s au ${LocalDate.parse(end).format(dayFmt)}" else s
    }.getOrElse { e.start }
}
