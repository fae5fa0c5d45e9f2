/*
 * Renders the instruction screens: a company-instruction row, the detail screen of one instruction
 * with its confirm and backfill dialogs, the backfill start-moment and mode pickers, and a dry-run
 * result card. The detail screen remembers its state as `MutableState` holders (item, loading,
 * error, busy, pending action, backfill request, notice). It passes these holders down to the body
 * and to the load, action and backfill helpers, which read and write them. The backfill dialog
 * turns the picked date and time into a start moment and re-estimates on each change. It reports
 * that moment and the chosen mode only after an estimate has arrived.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import android.app.TimePickerDialog
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmPickerRow
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.ui.text.style.TextOverflow
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.messaging.relativeTime

// ---- Company ----

/** One company instruction; struck through when replaced, with a link to the replacement. */
@Composable
internal fun CompanyRow(row: CompanyInstructionRow, onOpen: (String) -> Unit) {
    // A row counts as replaced whenever it has a `replacedBy` entry; its own title is then greyed
    // and struck through.
    val replaced = row.replacedBy != null
    // Tapping anywhere on the row opens the row's own instruction; the replacement link below has
    // its own click handler that opens the replacement instead.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(row.item.uuid) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A null title renders as empty text rather than hiding the line.
        Text(
            text = row.item.title ?: "",
            color = if (replaced) KrmTheme.Gray.g500 else KrmTheme.Gray.g900,
            textDecoration = if (replaced) TextDecoration.LineThrough else null,
            style = KrmTheme.font(14, FontWeight.Medium),
        )
        (row.item.triggerLabel ?: T.label("triggers", row.item.trigger))?.let {
            // Prefers the label sent with the item and otherwise looks up the trigger code in the
            // "triggers" group; if both are null, no trigger line is drawn.
            Text(text = it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        row.replacedBy?.let {
            // `listOfNotNull` drops a missing translation, so a replacement titled X with no
            // "replaced_by_mine" text shows just "« X »".
            Text(
                text = listOfNotNull(T.find("replaced_by_mine"), "« ${it.title ?: ""} »")
                    .joinToString(" "),
                modifier = Modifier.clickable { onOpen(it.uuid) },
                color = krmPrimary,
                style = KrmTheme.font(13, FontWeight.SemiBold),
            )
        }
    }
}

// Detail screen of one instruction: loads it, lays out the scaffold and shows the
// confirm and backfill dialogs.
@Suppress("LongMethod", "LongParameterList")
@Composable
fun JulesInstructionDetailScreen(nav: NavController, uuid: String) {
    // `store` is passed to the load, action and backfill helpers; the dialog also uses it to turn
    // exceptions into text.
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The repository is rebuilt only when the session id changes, and it is null without a
    // session; the helpers below receive that nullable value.
    val repo = remember(session?.id) { session?.let { JulesInstructionsRepository(it) } }

    // Keyed on `uuid`, so opening a different instruction on the same composable starts from an
    // empty item instead of showing the previous one.
    val item = remember(uuid) { mutableStateOf<InstructionDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the pending action name ("suspend" or "archive" from the buttons); null means no
    // confirmation is pending.
    val confirm = remember { mutableStateOf<String?>(null) } // pending action
    // Set by the backfill button; while true, the backfill dialog is shown below.
    val backfillAsk = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Restarts when `repo` or `uuid` change, which cancels any load still running for the old key.
    LaunchedEffect(repo, uuid) { loadInstruction(repo, uuid, store, loading, error, item) }

    val i = item.value
    // A blank or missing title falls back to the generic screen title.
    val title = i?.title?.takeIf { it.isNotBlank() } ?: t("title_mine", "Consignes de Jules")

    KrmScaffold(title = title, onBack = { nav.popBackStack() }) {
        Column(Modifier.padding(it)) {
            JulesInstructionDetailScreenBody(
                i, nav, repo, scope, uuid, item, store, ctx, session,
                error, loading, notice, busy, confirm, backfillAsk
            )
        }
    }

    // `confirm` is cleared before the action starts, so the dialog closes at once while `busy`
    // covers the running request.
    DetailConfirm(
        i = i,
        action = confirm.value,
        busy = busy.value,
        onDismiss = { confirm.value = null },
        onConfirm = { act ->
            confirm.value = null
            actOnInstruction(repo, scope, busy, uuid, nav, store, loading, error, item, act)
        }
    )

    val ii = i
    val rr = repo
    // The dialog is drawn only when it was requested and both the instruction and the repository
    // exist.
    if (backfillAsk.value && ii != null && rr != null) {
        // Each estimate asks the repository for this instruction and the start-moment string
        // chosen in the dialog.
        BackfillDialog(
            estimate = { since ->
                rr.backfillEstimateFor(uuid, since)
            },
            onDismiss = { backfillAsk.value = false },
            onConfirm = { lookback, condition ->
                onBackfillConfirm(
                    scope,
                    backfillAsk,
                    busy,
                    rr,
                    uuid,
                    store,
                    notice,
                    loading,
                    error,
                    item,
                    lookback,
                    condition
                )
            }
        )
    }
}

/**
 * Lays out the detail screen: a header card, an informational notice, the reason of the current
 * state, any backend error and the action buttons. It is the content of the [KrmScaffold]
 * of [JulesInstructionDetailScreen].
 */
@Composable
private fun ColumnScope.JulesInstructionDetailScreenBody(
    i: InstructionDto?,
    nav: NavController,
    repo: JulesInstructionsRepository?,
    scope: CoroutineScope,
    uuid: String,
    item: MutableState<InstructionDto?>,
    store: AuthStore,
    ctx: Context,
    session: SessionStore.Session?,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    confirm: MutableState<String?>,
    backfillAsk: MutableState<Boolean>
) {
    // Items are added in order: error banner, header card, action buttons, backfill button,
    // open-control button, versions, runs.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // The banner comes before the null check, so a load error still shows when no instruction
        // could be loaded.
        error.value?.let { msg -> item { KrmErrorBanner(msg) } }
        // Without an instruction, only the spinner (while loading) and any error appear;
        // `return@LazyColumn` ends the list builder there.
        if (i == null) {
            if (loading.value) item { KrmLoading() }
            return@LazyColumn
        }
        item { KrmCard { JulesInstructionDetailContent(i, notice).invoke(this) } }
        // Suspend and archive go through the confirm dialog, while resume runs at once.
        item {
            // Every button is disabled while `busy`, so a second request can't start during one
            // that is running.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                if (InstructionsLogic.canEdit(i)) {
                    // The edit route carries the instruction's uuid as its last path segment.
                    TextButton(onClick = { nav.navigate("jules_instruction_edit/${i.uuid}") }, enabled = !busy.value) { Text("Modifier") }
                }
                if (InstructionsLogic.canSuspend(i)) {
                    TextButton(onClick = { confirm.value = "suspend" }, enabled = !busy.value) { Text("Suspendre") }
                }
                if (InstructionsLogic.canResume(i)) {
                    // Resume skips the confirm dialog and calls the action helper directly with
                    // "resume".
                    TextButton(onClick = {
                        actOnInstruction(repo, scope, busy, uuid, nav, store, loading, error, item, "resume")
                    }, enabled = !busy.value) { Text("Réactiver") }
                }
                if (InstructionsLogic.canArchive(i)) {
                    TextButton(onClick = { confirm.value = "archive" }, enabled = !busy.value) { Text("Archiver") }
                }
            }
        }
        // One button item serves both starting and cancelling a backfill, and it appears only when
        // either is allowed.
        if (InstructionsLogic.canBackfill(i) || InstructionsLogic.canCancelBackfill(i)) {
            item {
                with(JulesInstructionBackfillButton(i, repo, scope, uuid, item, store, busy, notice, loading, error, backfillAsk)) { Content() }
            }
        }
        item { with(JulesInstructionOpenControlButton(nav, i, busy)) { Content() } }
        // The versions card is omitted when the list is null or empty.
        i.versions?.takeIf { it.isNotEmpty() }?.let { v ->
            item { KrmCard(padding = 0.dp) { with(JulesInstructionVersionList(v)) { Content() } } }
        }
        // Runs are listed only with a live session, because the run list needs it.
        if (session != null) i.runs?.takeIf { it.isNotEmpty() }?.let { runs ->
            item { KrmCard(padding = 0.dp) { JulesInstructionRunListContent(runs, nav, ctx, session) } }
        }
    }
}

/**
 * Collects a start moment and a mode for reprocessing mails and estimates its effect first. The
 * mode starts as "review". The confirm button stays disabled until a start moment exists and its
 * estimate has loaded, then passes that moment and the mode to `onConfirm`.
 */
@Composable
internal fun BackfillDialog(
    estimate: suspend (String) -> BackfillEstimateDto,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var mode by remember { mutableStateOf("review") }
    val store = LocalAuthStore.current
    var date by remember { mutableStateOf<String?>(null) }
    var time by remember { mutableStateOf("00:00") }
    var est by remember { mutableStateOf<BackfillEstimateDto?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition from the date and time; a null result means nothing is
    // estimated and confirming stays disabled.
    val since = InstructionsLogic.sinceUtc(date, time)

    // Re-estimate whenever the chosen start moment changes.
    LaunchedEffect(since) {
        // Clearing both results first makes the spinner show for the new moment and stops an
        // estimate for the old moment from being confirmed.
        est = null
        err = null
        val s = since ?: return@LaunchedEffect
        try {
            est = estimate(s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes readable text through the auth store and leaves `est`
            // null, so confirming stays disabled.
            err = store.errorText(e)
        }
    }

    // Uses the first translation key found, then a fixed French label; the same text serves as
    // title and confirm label.
    val runLabel = T.first("backfill_run", "actions.backfill_run") ?: "Retraiter les mails"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (since != null) {
                        onConfirm(since, mode)
                    }
                },
                enabled = since != null && est != null,
            ) {
                Text(runLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Annuler")
            }
        },
        title = {
            Text(runLabel, style = KrmTheme.headingFont)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SinceRow(date, time, true, { date = it }, { time = it })
                BackfillModeChips(mode) { mode = it }
                // The spinner shows only while a moment is set and neither an estimate nor an
                // error has arrived yet.
                if (since != null && est == null && err == null) {
                    KrmLoading()
                }
                est?.let { EstimateBlock(it) }
                err?.let {
                    Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
            }
        },
    )
}

/**
 * Shows the chosen start moment in a picker row and chains a date picker into a 24-hour time
 * picker, reporting each value through its callback.
 */
@Composable
internal fun SinceRow(
    date: String?,
    time: String,
    enabled: Boolean,
    onDate: (String?) -> Unit,
    onTime: (String) -> Unit,
) {
    val context = LocalContext.current
    var pickDate by remember { mutableStateOf(false) }
    // Falls back to the raw date text when it can't be parsed.
    val shown = date?.let {
        "${
            runCatching {
                LocalDate.parse(it).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH))
            }.getOrDefault(it)
        } $time"
    }
    val sinceLabel = T.first("apply_since", "fields.apply_since")
        ?: "Retraiter aussi les mails reçus depuis…"
    KrmPickerRow(sinceLabel, shown, enabled = enabled, onClick = { pickDate = true })
    if (pickDate) {
        // A null pick clears the date through `onDate` and does not open the time picker.
        KrmDatePickerDialog(date, onDismiss = { pickDate = false }, onPicked = { picked ->
            pickDate = false
            onDate(picked)
            if (picked != null) { // chain straight into the time picker
                // The time picker opens on the current time text, or on midnight when that text
                // can't be parsed.
                val init = runCatching { LocalTime.parse(time) }.getOrDefault(LocalTime.MIDNIGHT)
                TimePickerDialog(
                    context,
                    { _, h, m -> onTime(String.format(Locale.ROOT, "%02d:%02d", h, m)) },
                    init.hour, init.minute, true,
                ).show()
            }
        })
    }
}

@Composable
internal fun BackfillModeChips(mode: String, onMode: (String) -> Unit) {
    // Review / apply chips, followed by the optional help text.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Review is selected for any mode other than "apply", so exactly one chip is ever
            // selected.
            KrmChip(T.first("mode_review", "reviews.mode_review") ?: "Contrôle", mode != "apply") { onMode("review") }
            KrmChip(T.first("mode_apply", "reviews.mode_apply") ?: "Appliquer", mode == "apply") { onMode("apply") }
        }
        // The help line appears only when one of the two translation keys resolves.
        T.first("backfill_mode_help", "reviews.backfill_mode_help")?.let {
            Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
    }
}

// Dry-run result card: the summary, the sample messages and what each sample would do.
@Composable
fun DryRunCard(r: DryRunResultDto) {
    // Renders, in order: the server message, the computed summary, an empty-state line, then each
    // sample with its planned actions.
    KrmCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            r.message?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it, color = KrmTheme.Gray.g600,
                    style = KrmTheme.captionFont,
                )
            }
            // The summary comes from `InstructionsLogic` and is skipped when it returns null.
            InstructionsLogic.dryRunSummary(T, r)?.let {
                Text(
                    it, color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.SemiBold),
                )
            }
            val samples = r.samples.orEmpty()
            // The "none" line shows only when there are no samples and `matched` is null or zero;
            // a nonzero match count without samples shows nothing here.
            if (samples.isEmpty() && (r.matched ?: 0) == 0) {
                T.find("dry_run_none")?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                }
            }
            // Each sample starts with a divider, so the first sample is also separated from the
            // summary above.
            samples.forEach { s ->
                KrmDivider()
                Text(
                    s.mailSubject ?: "", color = KrmTheme.Gray.g900,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.font(13.5, FontWeight.SemiBold),
                )
                // The received time is shown as relative text and is dropped when missing or
                // blank.
                s.receivedAt?.let { relativeTime(it) }?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it, color = KrmTheme.Gray.g500,
                        style = KrmTheme.captionFont,
                    )
                }
                s.would.orEmpty().forEach { w ->
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        // Each planned action is indented and shows its label, or its raw action
                        // code when there is no label.
                        Text(
                            "\u2192 ${w.label ?: w.action.orEmpty()}",
                            color = KrmTheme.Gray.g800,
                            style = KrmTheme.font(13, FontWeight.Medium),
                        )
                        w.detail?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = KrmTheme.Gray.g600,
                                style = KrmTheme.captionFont,
                            )
                        }
                        // A problem with the action is shown in the danger colour under its detail
                        // line.
                        w.problem?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it, color = KrmTheme.danger,
                                style = KrmTheme.captionFont,
                            )
                        }
                    }
                }
            }
        }
    }
}


