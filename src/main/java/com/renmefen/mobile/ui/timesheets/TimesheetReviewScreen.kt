/*
 * Opens a timesheet week by its id and either routes to the regular week screen or shows a review
 * screen for it. TimesheetWeekByIdScreen fetches the week once. It sends the user's own week, or a
 * week with no userId, to the week route keyed by weekStart. Any other user's week renders
 * TimesheetReviewScreen, which fetches the same week again itself. In the review screen, load()
 * fills week or error and clears loading, and review() approves or rejects, then calls load() so
 * the shown status comes from the server. Pull-to-refresh also goes through load().
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import com.renmefen.mobile.ui.components.KrmRow
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSpacer
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Review of one timesheet week, fetched by id: approve it, or reject it with a reason
 * that sends it back to draft.
 */
@Composable
fun TimesheetReviewScreen(nav: NavController, weekId: Long) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes and is null without a session. In
    // that case load and review return at once and the spinner never goes away.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    // week and loading are keyed on weekId, so opening another id resets them. error, info, busy
    // and the other flags are not keyed and carry over.
    var week by remember(weekId) { mutableStateOf<TsWeek?>(null) }
    var loading by remember(weekId) { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var rejecting by remember { mutableStateOf(false) }

    /** (Re)loads [weekId] into `week`. */
    suspend fun load() {
        if (repo == null) return
        // The old error is cleared but week is not, so a failed reload keeps showing the last week
        // with an error banner above it.
        error = null
        try {
            week = repo.weekById(weekId)
        } catch (e: Exception) {
            // A missing route means the week can't be found or read on this server.
            error = if (e is ApiException && e.isRouteMissing) {
                "Semaine introuvable, ou consultation indisponible sur votre serveur KRM."
            } else {
                store.errorText(e)
            }
        }
        // loading drops on both success and failure, which lets the when below move on to the
        // error or content branch.
        loading = false
    }

    /** Approves or rejects the week, then reloads it to show its real status. */
    fun review(approve: Boolean, comment: String? = null) {
        val r = repo ?: return
        // busy blocks a second approve or reject while one is in flight, on top of the disabled
        // buttons.
        if (busy) return
        scope.launch {
            busy = true
            error = null
            info = null
            try {
                val res = if (approve) r.approveWeek(weekId) else r.rejectWeek(weekId, comment)
                // The info line is built from the action's result before the reload. If the reload
                // then fails, the info stays and load() sets the error beside it.
                info = reviewMessage(approve, res)
                load()
            } catch (e: Exception) {
                // load() catches its own failures, so this catch only sees errors from
                // approveWeek, rejectWeek or reviewMessage.
                error = store.errorText(e)
            }
            busy = false
        }
    }

    // Runs on first composition and again whenever repo or weekId changes.
    LaunchedEffect(repo, weekId) { load() }

    val w = week
    // The title reads "Semaine" until a week with a userName has loaded.
    KrmScaffold(w?.userName ?: "Semaine", onBack = { nav.popBackStack() }) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                if (!refreshing) {
                    scope.launch {
                        refreshing = true
                        load()
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // The branches are checked in order. The spinner and the full-screen error only appear
            // while no week has loaded yet. For example, if the first load fails, loading is
            // false, error is set and w is null, so the second branch shows. If a later refresh
            // fails, the content stays and the banner shows the error.
            when {
                loading && w == null -> KrmLoading(Modifier.fillMaxSize())
                error != null && w == null -> KrmEmptyState(error.orEmpty(), "", Modifier.fillMaxSize())
                // Covers a finished load that left week null without recording an error.
                w == null -> KrmEmptyState("Semaine introuvable.", "", Modifier.fillMaxSize())
                else -> {
                    // Only a week whose status is exactly "submitted" gets the approve and reject
                    // actions. Any other status shows the details only.
                    val canAct = w.status == "submitted"
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(KrmTheme.spacing),
                        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                    ) {
                        KrmCard {
                            Text(w.userName.orEmpty(), style = KrmTheme.titleFont, color = KrmTheme.Gray.g900)
                            KrmSpacer(4.dp)
                            Text("Semaine du ${weekStartLabel(w)} — ${fmtHours(w.totalHours)} — ${w.status.uppercase()}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                            // Any reviewComment present is shown as a refusal reason, whatever the
                            // current status.
                            if (w.reviewComment != null) {
                                KrmSpacer(8.dp)
                                Text("Refusé : ${w.reviewComment}", style = KrmTheme.captionFont, color = KrmTheme.danger)
                            }
                        }
                        error?.let { KrmErrorBanner(it) }
                        if (info != null) Text(info!!, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)

                        // A week without entries gets no empty detail section.
                        val entries = w.days.flatMap { it.entries }
                        if (entries.isNotEmpty()) {
                            KrmSectionLabel("Détail des entrées (${entries.size})")
                            entries.forEach { e ->
                                val entryProject = e.targetLabel ?: e.label
                                KrmRow(title = null, trailing = { KrmBadge(e.status) }) {
                                    Text(
                                        if (!entryProject.isNullOrEmpty()) {
                                            "${e.date} — $entryProject — ${fmtHours(e.hours)}"
                                        } else {
                                            "${e.date} — ${fmtHours(e.hours)}"
                                        },
                                        style = KrmTheme.bodyFont,
                                        color = KrmTheme.Gray.g900,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    val entrySummary = e.description
                                    if (!entrySummary.isNullOrEmpty()) Text(entrySummary, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                                }
                            }
                        }

                        if (canAct) {
                            KrmSectionLabel("Actions")
                            KrmPrimaryButton(
                                if (busy) "Traitement…" else "Approuver la semaine",
                                onClick = { review(true) },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Rejecting opens the reason dialog instead of calling review
                            // directly.
                            KrmSecondaryButton("Refuser la semaine…", onClick = { rejecting = true }, accent = KrmTheme.danger, compact = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
                            Text(
                                "Refuser renvoie la semaine en brouillon — l'employé peut la corriger et la soumettre à nouveau.",
                                style = KrmTheme.captionFont,
                                color = KrmTheme.Gray.g500,
                            )
                        }
                    }
                }
            }
        }
    }

    if (rejecting) {
        // reason is remembered inside the if, so it is dropped when the dialog closes and starts
        // empty the next time.
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { rejecting = false },
            confirmButton = {
                TextButton(onClick = {
                    rejecting = false
                    review(false, reason)
                }) { Text("Refuser la semaine") }
            },
            dismissButton = { TextButton(onClick = { rejecting = false }) { Text("Annuler") } },
            title = { Text("Refuser la semaine") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Le motif est affiché à l'employé ; la semaine repasse en brouillon.", style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                    // An edit that would go past 500 characters is ignored entirely. A longer
                    // paste leaves the text unchanged instead of being cut down.
                    KrmTextField("Motif du refus", reason, { if (it.length <= 500) reason = it }, singleLine = false, maxLines = 3)
                }
            },
        )
    }
}

/**
 * Opens a week by id: your own week goes to the regular week screen, anyone else's
 * week opens the review screen. A missing route reads as "not found"; other errors
 * go through the store's error text.
 */
@Composable
fun TimesheetWeekByIdScreen(nav: NavController, weekId: Long) {
    val store = LocalAuthStore.current
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when the week belongs to another user.
    var other by remember { mutableStateOf(false) }
    // The week is fetched once for each repo and weekId pair. Without a session nothing is
    // fetched, and the spinner below stays.
    LaunchedEffect(repo, weekId) {
        if (repo == null) return@LaunchedEffect
        try {
            val w = repo.weekById(weekId)
            // A week without a userId counts as the current user's own week.
            if (w.userId != null && w.userId != store.userId) {
                other = true
            } else {
                // popUpTo with inclusive removes this by-id destination from the back stack, so
                // going back from the week screen does not land here and navigate again.
                nav.navigate("timesheets/week/${w.weekStart}") {
                    popUpTo("timesheets/weekid/{id}") { inclusive = true }
                }
            }
        } catch (e: Exception) {
            // A missing route reads as not found. Every other failure uses the store's error text.
            error = if (e is ApiException && e.isRouteMissing) "Semaine introuvable ou inaccessible." else store.errorText(e)
        }
    }
    // Once other is true, the review screen runs its own fetch and state instead of reusing the
    // week fetched above.
    if (other) TimesheetReviewScreen(nav, weekId) else KrmScaffold("Semaine", onBack = { nav.popBackStack() }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(KrmTheme.spacing), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val err = error
            // The spinner shows until navigation happens or an error arrives.
            if (err != null) KrmErrorBanner(err) else KrmLoading()
        }
    }
}
