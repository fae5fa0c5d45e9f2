/*
 * Shows a manager two lists, loaded from a repository built on the current session: team presences
 * that can be imported, and team timesheet weeks. load fetches each list on its own and keeps the
 * first error. It runs on first composition and again whenever the repository or the selected week
 * status changes. Every row action goes through act, which refuses a second action while one is
 * pending, runs the repository call in the screen's coroutine scope and then reloads. Importing a
 * presence and refusing a week pass through dialogs that open when accepting or rejecting is
 * non-null, and the helpers at the end format headers, dates and decimal hours.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.AppProgressIndicator
import com.renmefen.mobile.ui.components.KrmButton
import com.renmefen.mobile.ui.components.KrmButtonVariant
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Manager's inbox: team presences to import and timesheet weeks awaiting approval.
 */
@Composable
fun ManagerInboxScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session object changes, and null without a session; load then returns
    // at once and every repo?. call in the actions is skipped.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    var presences by remember { mutableStateOf<List<TeamPresenceDto>>(emptyList()) }
    var weeks by remember { mutableStateOf<List<TeamWeekDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // busyId and busyWeek name the busy row together, because a presence and a week can share a
    // numeric id: busyId 12 with busyWeek true spins only week 12, not presence 12.
    var busyId by remember { mutableStateOf<Long?>(null) }
    var busyWeek by remember { mutableStateOf(false) }
    // A non-null value opens the matching dialog at the end of the screen, and setting it back to
    // null closes it.
    var accepting by remember { mutableStateOf<TeamPresenceDto?>(null) }
    var rejecting by remember { mutableStateOf<TeamWeekDto?>(null) }

    // The timesheets.wave2 capability adds the status filter on the team weeks.
    val wave2 = store.hasCapability("timesheets.wave2")
    // Takes the keys of the filter chips: null, "approved", "rejected" or "all"; it reaches
    // teamWeeks only when wave2 is on.
    var weekStatus by remember { mutableStateOf<String?>(null) } // null = "soumises" (awaiting decision)
    // Green success line above the lists, set by the approve and refuse actions once their
    // repository call returns.
    var info by remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        val r = repo ?: return
        // Cleared before fetching, so a reload that succeeds removes a stale banner.
        error = null
        var err: Exception? = null
        // Each list loads independently so one failure doesn't blank the other;
        // the first error is the one shown.
        try { presences = r.teamPresences().presences ?: emptyList() } catch (e: Exception) { err = e }
        // Without wave2 the status argument is always null. err ?: e keeps a presence error ahead
        // of a week error.
        try { weeks = r.teamWeeks(if (wave2) weekStatus else null).weeks ?: emptyList() } catch (e: Exception) { err = err ?: e }
        if (err != null) error = store.errorText(err)
        // Cleared even when both calls failed, so the banner and any list that did load are shown
        // instead of the spinner.
        loading = false
    }

    // Both keys restart the effect, so tapping a chip refetches; a relaunch cancels a load still
    // running for the previous key.
    LaunchedEffect(repo, weekStatus) { load() }

    /** Locks the row while the action runs, then reloads both lists. */
    fun act(id: Long, week: Boolean = false, block: suspend () -> Unit) {
        // One action at a time across both lists; taps while busyId is set are dropped.
        if (busyId != null) return
        busyWeek = week
        busyId = id
        scope.launch {
            try {
                // The reload runs only if block returns normally; a thrown exception skips it,
                // leaves the lists as they were and fills the banner.
                block()
                load()
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // Reached after both success and a caught Exception, which unlocks the row and hides
            // its spinner.
            busyId = null
        }
    }

    KrmScaffold(title = "Validations", onBack = { nav.popBackStack() }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            error?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }
            info?.let {
                Text(
                    it,
                    color = KrmTheme.success,
                    style = KrmTheme.font(13, FontWeight.SemiBold),
                    modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
                )
            }

            if (wave2) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Pairs of filter key and chip label; the null key is the default view of
                    // weeks awaiting a decision, and a chip tap changes weekStatus, which
                    // relaunches load.
                    listOf(null to "Soumises", "approved" to "Approuvées", "rejected" to "Refusées", "all" to "Toutes")
                        .forEach { (key, label) ->
                            KrmChip(label, selected = weekStatus == key, onClick = { weekStatus = key })
                        }
                }
            }

            // The spinner shows only until the first load ends; later reloads keep the current
            // lists on screen.
            if (loading) {
                KrmLoading()
            } else if (presences.isEmpty() && weeks.isEmpty() && error == null) {
                KrmEmptyState(
                    icon = Icons.AutoMirrored.Filled.FactCheck,
                    title = "Rien à valider",
                    message = "Aucune présence ni feuille de temps de votre équipe en attente.",
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(KrmTheme.spacing),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (presences.isNotEmpty()) {
                        item { SectionHeader("Présences à importer (${presences.size})") }
                        // The "p" and "w" prefixes keep presence and week keys apart inside one
                        // LazyColumn even when their ids are equal.
                        items(presences, key = { "p${it.id}" }) { p ->
                            val busy = busyId == p.id && !busyWeek
                            TimesheetCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(p.userName ?: "Employé", style = KrmTheme.bodyStrongFont)
                                        // Nulls are dropped before joining, so a missing arrival
                                        // time leaves just the affaire title, and with both
                                        // missing the line is empty.
                                        Text(
                                            listOfNotNull(p.affaireTitle, p.arrivedAt?.let(::fmtDateTimeShort)).joinToString(" · "),
                                            color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                                        )
                                    }
                                    if (busy) AppProgressIndicator(
                                        desc = "Traitement en cours",
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                    )
                                    else Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Ignoring acts at once, with no dialog, and reloads both
                                        // lists once the call succeeds.
                                        KrmButton(
                                            "Ignorer",
                                            onClick = { act(p.id) { repo?.rejectSuggestion(p.id) } },
                                            variant = KrmButtonVariant.TextDanger,
                                        )
                                        // Importing only opens the dialog; the repository call
                                        // waits for the hours entered there.
                                        KrmButton(
                                            "Importer",
                                            leadingIcon = Icons.Filled.CloudDownload,
                                            onClick = { accepting = p },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    if (weeks.isNotEmpty()) {
                        item {
                            // The "all" key matches no branch and falls to the generic title.
                            val title = when (weekStatus) {
                                "approved" -> "Feuilles approuvées"
                                "rejected" -> "Feuilles refusées"
                                null -> "Feuilles à approuver"
                                else -> "Feuilles de temps"
                            }
                            SectionHeader("$title (${weeks.size})")
                        }
                        items(weeks, key = { "w${it.id}" }) { w ->
                            val busy = busyId == w.id && busyWeek
                            TimesheetCard {
                                Row {
                                    Column(Modifier.weight(1f)) {
                                        Text(w.userName ?: "Employé", style = KrmTheme.bodyStrongFont)
                                        // Missing week numbers and totals print as "?" and "—"
                                        // instead of "null".
                                        Text(
                                            "Semaine ${w.weekNumber ?: "?"} · ${w.totalHours ?: "—"} h",
                                            color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                                        )
                                        // A blank or null affaires string shows no third line at
                                        // all.
                                        w.affaires?.takeIf { it.isNotBlank() }?.let {
                                            Text(
                                                it,
                                                color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                    if (busy) AppProgressIndicator(
                                        desc = "Traitement en cours",
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                    )
                                    else if (wave2) {
                                        // Opens the week in the timesheet editor.
                                        KrmButton(
                                            "Détail",
                                            onClick = {
                                                if (repo != null) {
                                                    scope.launch {
                                                        // Calls teamWeeks for this user (0 when userId is
                                                        // null) and weekStart and navigates to the review
                                                        // route with the week id only if the call doesn't
                                                        // throw; the returned data isn't used. This path
                                                        // bypasses act, so no row lock or reload.
                                                        runCatching { repo.teamWeeks(userId = w.userId ?: 0L, weekStart = w.weekStart) }
                                                            .onSuccess {
                                                                nav.navigate("timesheets/review/${w.id}")
                                                            }
                                                            .onFailure { e ->
                                                                error = store.errorText(e)
                                                            }
                                                    }
                                                }
                                            },
                                        )
                                    }
                                    else Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Refusing opens the reason dialog rather than acting at
                                        // once.
                                        KrmButton(
                                            "Refuser",
                                            onClick = { rejecting = w },
                                            variant = KrmButtonVariant.TextDanger,
                                        )
                                        KrmButton("Approuver", onClick = {
                                            act(w.id, week = true) {
                                                repo?.approveWeek(w.id)
                                                // Set inside the block, so the message appears only
                                                // if approveWeek returned without throwing.
                                                info = "Feuille approuvée."
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── import a presence: retained hours and an optional label ──
    accepting?.let { p ->
        val hours = remember(p.id) { mutableStateOf(p.suggestedHours?.let(::fmtDecimal) ?: "") }
        // Fields are remembered per presence id, so opening another presence starts from fresh
        // values; hours is prefilled from suggestedHours, e.g. 7.5 becomes "7,5".
        val comment = remember(p.id) { mutableStateOf("") }
        // Set by the confirm button when the hours don't parse, and cleared by any edit of the
        // hours field.
        val hoursBad = remember(p.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { accepting = null },
            title = { Text("Importer la présence") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // fmtDate never returns null, so the date slot is always in the joined line,
                    // as "—" when the date is missing.
                    Text(
                        listOfNotNull(p.userName, p.affaireTitle, fmtDate(p.date)).joinToString(" · "),
                        color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                    )
                    KrmTextField(
                        label = "Heures retenues",
                        value = hours.value,
                        onValueChange = { hours.value = it; hoursBad.value = false },
                        keyboardType = KeyboardType.Decimal,
                    )
                    if (hoursBad.value)
                        Text("Nombre d'heures illisible (ex. 7,5).", color = KrmTheme.danger, style = KrmTheme.captionFont)
                    KrmTextField(
                        label = "Libellé (facultatif)",
                        value = comment.value,
                        onValueChange = { comment.value = it },
                        placeholder = p.label ?: "Libellé de la ligne",
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val h = hours.value.replace(',', '.').toDoubleOrNull()
                    if (h == null) {
                        // Commas become dots before parsing, so "7,5" gives 7.5; "abc" gives null
                        // and keeps the dialog open with the hint shown.
                        hoursBad.value = true
                    } else {
                        // The dialog is closed before the action starts, and a blank label is sent
                        // as null rather than an empty string.
                        accepting = null
                        act(p.id) { repo?.acceptTeamSuggestion(p.id, h, comment.value.ifBlank { null }) }
                    }
                }) { Text("Importer") }
            },
            dismissButton = { TextButton(onClick = { accepting = null }) { Text("Annuler") } },
        )
    }

    // ── reject a submitted week with a textual reason sent to the employee ──
    rejecting?.let { w ->
        val comment = remember(w.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { rejecting = null },
            title = { Text("Refuser la feuille") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "${w.userName ?: "Employé"} · semaine ${w.weekNumber ?: "?"}. Le motif est affiché à l'employé sur sa feuille, qui repasse en brouillon ; ses heures d'affaire non facturées sont refusées aussi.",
                        color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                    )
                    // Edits that would exceed 500 characters are refused entirely and the previous
                    // text is kept, so an oversized paste is lost.
                    KrmTextField(
                        label = "Motif du refus",
                        value = comment.value,
                        onValueChange = { if (it.length <= 500) comment.value = it },
                        placeholder = "Ex. heures du mardi à corriger",
                        singleLine = false,
                        minLines = 3,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    rejecting = null
                    act(w.id, week = true) {
                        // The reason is trimmed before sending; this code doesn't require it to be
                        // non-empty.
                        repo?.rejectWeek(w.id, comment.value.trim())
                        info = "Feuille refusée."
                    }
                }) { Text("Refuser") }
            },
            dismissButton = { TextButton(onClick = { rejecting = null }) { Text("Annuler") } },
        )
    }
}

@Composable
internal fun SectionHeader(text: String) {
    // Upper-cases the whole header, counts included, so each section header is set apart from the
    // row text beneath it.
    Text(
        text.uppercase(),
        color = KrmTheme.Gray.g500, style = KrmTheme.labelFont,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}

internal fun fmtDate(iso: String?): String {
    // Null becomes "—", and a string shorter than ten characters is returned as it is.
    if (iso == null || iso.length < 10) return iso ?: "—"
    // Reorders the yyyy-MM-dd prefix into dd/MM/yyyy; if the prefix has fewer than three
    // dash-separated parts the index fails and the raw string is returned.
    return runCatching { iso.take(10).split("-").let { "${it[2]}/${it[1]}/${it[0]}" } }.getOrDefault(iso)
}

fun fmtDateTimeShort(s: String): String {
    val day = fmtDate(s)
    // Skips the date and its separator, then takes the five characters that should hold HH:mm.
    val t = s.drop(11).take(5)
    // The time is appended only when those five characters have a colon at index 2; otherwise the
    // bare date is returned.
    return if (t.length == 5 && t[2] == ':') "$day à $t" else day
}

/**
 * Whole values drop the decimal part and others use a French comma, e.g. 8.0 gives "8" and 7.5
 * gives "7,5", a form the import dialog's parser accepts back.
 */
private fun fmtDecimal(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString() else v.toString().replace('.', ',')

/** Carte d'une présence ou d'une semaine de l'équipe. */
@Composable
private fun TimesheetCard(content: @Composable ColumnScope.() -> Unit) = KrmCard(content = content)
