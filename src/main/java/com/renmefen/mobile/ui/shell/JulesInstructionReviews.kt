/*
 * Three Compose screens for reviewing JULES instructions follow one pattern: each builds a
 * JulesReviewsRepository from the current session, loads its data in a LaunchedEffect, and renders
 * a LazyColumn inside KrmScaffold with error and placeholder rows. The instruction screen keeps a
 * status filter and a set of selected review uuids. Changing the filter clears the selection and
 * reloads, and batch approval sends the selection, then reloads. The detail screen loads one
 * review, shows its diff rows and runs approve or reject through one shared helper, with reject
 * first collecting a note in a dialog. The overview screen lists batches, which open the
 * instruction screen, followed by decisions.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmStatus
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Review screens for JULES instructions: the reviews of one instruction, the detail of a single
 * review with its accept / reject decision, and a read-only overview across instructions.
 */

// ============ Instruction reviews screen ============

@Composable
fun JulesInstructionReviewsScreen(nav: NavController, instructionUuid: String) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()

    // The repository is rebuilt only when the session id changes. Without a session it is null and
    // load returns at once, so loading stays true and the "…" row remains.
    val repo = remember(auth.session?.id) {
        auth.session?.let { JulesReviewsRepository(it) }
    }
    var data by remember { mutableStateOf<InstructionReviewsDto?>(null) }
    // A status key that is sent to list as the query; the list starts on "pending".
    var filter by remember { mutableStateOf("pending") }
    // The MutableState object itself is kept, not just a delegate, so every card receives the same
    // selection holder that selected reads and writes here.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState
    var loading by remember { mutableStateOf(true) }
    // Set while a batch approval runs, which disables the decide button.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Result lines of the last batch approval; they are replaced only by the next successful
    // approval.
    var messages by remember { mutableStateOf(listOf<String>()) }

    // The error is cleared before the request. CancellationException is rethrown so a cancelled
    // load, for example after a filter change, is not shown as an error. Any other exception
    // becomes a message through auth.errorText and leaves the previous data in place. loading is
    // reset after success or failure.
    suspend fun load() {
        val r = repo ?: return
        loading = true
        error = null
        try {
            data = r.list(instructionUuid, filter)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = auth.errorText(e)
        }
        loading = false
    }

    // Switching the filter resets the selection and reloads.
    LaunchedEffect(repo, filter) {
        // Uuids picked under the previous filter would otherwise stay selected for a list that may
        // not contain them.
        selected = emptySet()
        load()
    }

    // Before the first load, texts is null, so every t(...) call uses its French fallback and
    // find(...) rows are left out.
    val t = ReviewTexts(data?.texts)
    val items = data?.items ?: emptyList()

    // Valide en lot les revues cochées, puis recharge la liste ; la sélection reste en cas d'échec.
    fun approveSelected() {
        val r = repo ?: return
        // A null payload, such as one built from an empty selection, returns before busy is set,
        // so nothing happens.
        val payload = ReviewsLogic.approveManyPayload(selected, items) ?: return
        busy = true
        scope.launch {
            try {
                messages = ReviewsLogic.manyMessages(r.approveMany(payload))
                selected = emptySet()
                // The reload runs in the same coroutine, so the list refreshes only after
                // approveMany has answered.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = auth.errorText(e)
            }
            // Reached after success or a handled failure, but not on cancellation.
            busy = false
        }
    }

    KrmScaffold(
        title = t.t("title", "Contrôle du rattrapage"),
        onBack = { nav.popBackStack() },
    ) { pv ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            data?.instruction?.title?.let { title -> item { Text(title, fontWeight = FontWeight.Bold) } }
            // The counts row appears only when ReviewsLogic.countsText returns text for the
            // "counts" template and the counts.
            ReviewsLogic.countsText(t.find("counts"), data?.counts)?.let { countsText ->
                item { Text(countsText) }
            }
            item {
                FilterRow(t, filter, { filter = it }, data)
            }
            t.find("no_delete")?.let { noDelete -> item { Text(noDelete) } }
            error?.let { err -> item { Text(err) } }
            if (messages.isNotEmpty()) item { MessageList(messages) }
            // The placeholder shows only during the first load; later reloads keep the old rows
            // visible.
            if (loading && data == null) item { Text("…") }
            // The empty message needs a finished load with no items and an "empty" entry in the
            // texts; otherwise no row is added.
            if (!loading && data != null && items.isEmpty()) {
                t.find("empty")?.let { emptyText -> item { Text(emptyText) } }
            }

            // only rows still open to a decision get the decide row
            if (items.any { ReviewsLogic.canDecide(it) }) {
                // Enabled only when no approval is running and at least one review is checked.
                item { DecideRow(t, enabled = !busy && selected.isNotEmpty()) { approveSelected() } }
            }

            // Keying by uuid keeps each card tied to its review across reloads; Compose requires
            // these keys to be unique.
            items(items.size, key = { items[it].uuid }) { index ->
                Column { JulesInstructionReviewCardContent(nav, items[index], selectedState, t).Render(this) }
            }
        }
    }
}

@Composable
private fun FilterRow(
    tx: ReviewTexts,
    filter: String,
    setFilter: (String) -> Unit,
    data: InstructionReviewsDto?,
) {
    // One chip per status, with its count; choosing one sets the filter, which reloads the list.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, status "pending" with no translated label and a count of 3 gives the chip
        // "pending (3)".
        ReviewsLogic.STATUSES.forEach { s ->
            KrmChip("${tx.status(s) ?: s} (${ReviewsLogic.count(data?.counts, s)})", s == filter) { setFilter(s) }
        }
    }
}

@Composable
private fun MessageList(messages: List<String>) {
    // One Text per message, in list order.
    Column { messages.forEach { m -> Text(m) } }
}

@Composable
private fun DecideRow(
    tx: ReviewTexts,
    enabled: Boolean,
    onDecide: () -> Unit,
) {
    TextButton(onClick = onDecide, enabled = enabled) {
        Text(tx.t("decide", "Décider"))
    }
}

// ============ Review detail screen ============

@Composable
fun JulesReviewDetailScreen(nav: NavController, reviewUuid: String) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    val repo = remember(auth.session?.id) {
        auth.session?.let { JulesReviewsRepository(it) }
    }
    var r by remember { mutableStateOf<InstructionReviewDto?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var rejectAsk by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }

    // Reruns when the repository or the uuid changes. There is no loading flag, so until show
    // returns only error or notice rows can appear.
    LaunchedEffect(repo, reviewUuid) {
        val rp = repo ?: return@LaunchedEffect
        try {
            r = rp.show(reviewUuid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = auth.errorText(e)
        }
    }

    // Runs one decision on the review and shows its outcome.
    fun decide(block: suspend (JulesReviewsRepository) -> ReviewOutcome) {
        val rp = repo ?: return
        busy = true
        // Earlier outcomes are cleared so only this decision's result is shown.
        error = null
        notice = null
        scope.launch {
            try {
                val o = block(rp)
                // A returned review replaces the shown one, so the buttons vanish if canDecide is
                // now false; without a review, the old one stays.
                o.review?.let { r = it }
                // The outcome message becomes a notice when ok is true and an error otherwise.
                if (o.ok) {
                    notice = o.message
                } else {
                    error = o.message
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = auth.errorText(e)
            }
            busy = false
        }
    }

    // No texts are passed here, so every label uses its French fallback.
    val tx = ReviewTexts(null)
    val rv = r

    KrmScaffold(
        title = tx.t("title", "Contrôle du rattrapage"),
        onBack = { nav.popBackStack() },
    ) { pv ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { err -> item { Text(err) } }
            notice?.let { n -> item { Text(n) } }
            // Returning stops adding items; the error and notice rows already added stay.
            if (rv == null) return@LazyColumn
            val diffs = rv.diff.orEmpty()
            items(diffs.size) { i ->
                DiffRow(diffs[i], tx) { url ->
                    auth.session?.let { openReviewLink(nav, ctx, it, url) }
                }
            }
            if (ReviewsLogic.canDecide(rv)) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextButton(onClick = { decide { it.approve(rv.uuid) } }, enabled = !busy) {
                            Text(tx.t("accept", "Valider"))
                        }
                        // Reject only opens the dialog; the request is sent from the dialog's
                        // confirm button with the note.
                        TextButton(onClick = { rejectAsk = true }, enabled = !busy) {
                            Text(tx.t("reject", "Rejeter"))
                        }
                    }
                }
            }
        }
    }

    // The dialog needs a loaded review. The note is not reset between openings, so earlier text
    // stays in the field.
    if (rejectAsk && rv != null) {
        AlertDialog(
            onDismissRequest = { rejectAsk = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        rejectAsk = false
                        decide { it.reject(rv.uuid, note) }
                    },
                    enabled = !busy,
                ) {
                    Text(tx.t("reject", "Rejeter"))
                }
            },
            dismissButton = {
                TextButton(onClick = { rejectAsk = false }) {
                    Text("Annuler")
                }
            },
            title = { Text(tx.t("reject", "Rejeter"), style = KrmTheme.headingFont) },
            text = {
                KrmTextField(
                    tx.t("reject_note", "Note"),
                    note,
                    { note = it },
                    singleLine = false,
                    minLines = 2,
                )
            },
        )
    }
}

// ============ Diff card ============

@Composable
internal fun DiffRow(d: ReviewDiffDto, tx: ReviewTexts, onOpen: (String) -> Unit) {
    // When no colors exist for the tone of this diff kind, the neutral colors for null are used.
    val c = KrmStatus.toneColors(ReviewsLogic.diffTone(d.kind)) ?: KrmStatus.colors(null)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(c.bg).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val kind = d.kindLabel ?: tx.kind(d.kind)
        // For example, object "Client" and field "email" give "Client › email"; when one is null,
        // only the other is shown.
        val obj = listOfNotNull(d.`object`, d.field).joinToString(" › ")
        // For example, "Modif — Client › email".
        Text(listOfNotNull(kind, obj).joinToString(" — "),
            color = c.fg, style = KrmTheme.font(13, FontWeight.SemiBold))
        // For example, before "a" and after "b" give "a → b". When both are null, the string is
        // empty and the row is skipped.
        val diff = listOfNotNull(d.before, d.after).joinToString(" → ")
        if (diff.isNotEmpty()) Text(diff, color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5))
        // The hint and the open link are shown only for "remove" diffs.
        if (d.kind == "remove") {
            // "à supprimer à la main si vous êtes d'accord"
            if (d.kindLabel == null && tx.kind("remove") == null) {
                Text(tx.t("remove_hint", "à supprimer à la main si vous êtes d'accord"),
                    color = c.fg, style = KrmTheme.captionFont)
            }
            // onOpen receives the raw url. On the detail screen it goes to openReviewLink, and
            // only when a session exists.
            d.url?.let { url ->
                Text(tx.t("open_object", "Ouvrir l'objet"),
                    modifier = Modifier.clickable { onOpen(url) },
                    color = krmPrimary, style = KrmTheme.font(13, FontWeight.SemiBold))
            }
        }
    }
}

// ============ Cross-instruction overview ============

/**
 * Read-only overview of the review batches and decisions across instructions.
 */
@Composable
fun JulesReviewsOverviewScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val repo = remember(auth.session?.id) {
        auth.session?.let { JulesReviewsRepository(it) }
    }
    var data by remember { mutableStateOf<ReviewsOverviewDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Loads once per repository; this screen offers no reload.
    LaunchedEffect(repo) {
        val r = repo ?: return@LaunchedEffect
        try { data = r.overview() } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = auth.errorText(e) }
    }

    val t = ReviewTexts(data?.texts)
    KrmScaffold(
        title = t.t("tab_reviews", "Contrôles"),
        onBack = { nav.popBackStack() },
    ) { pv ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { item { Text(it) } }
            // The placeholder stays until either data or an error arrives.
            if (data == null && error == null) item { Text("…") }
            val d = data ?: return@LazyColumn

            // The empty message needs both lists to be null or empty, plus an "empty" entry in the
            // texts.
            if (d.batches.isNullOrEmpty() && d.decisions.isNullOrEmpty()) {
                t.find("empty")?.let { emptyText -> item { Text(emptyText) } }
            }

            // Batches
            val batches = d.batches ?: emptyList()
            // The "b-" prefix marks batch keys, and the batch id follows it.
            items(batches.size, key = { "b-" + (batches[it].batch ?: "") }) { i ->
                val batch = batches[i]
                // The batch's instruction, its start and its counts by status; a tap opens that instruction's reviews.
                Column(Modifier.fillMaxWidth().clickable(enabled = batch.instruction?.uuid != null) {
                    nav.navigate("jules_instruction_reviews/${batch.instruction?.uuid}")
                }) {
                    Text(batch.instruction?.title ?: "", fontWeight = FontWeight.Bold)
                    // One entry per status key in the counts map, in map order, such as "pending :
                    // 2" when no label exists.
                    val counts = batch.counts.orEmpty().keys.map { s -> "${t.status(s) ?: s} : ${ReviewsLogic.count(batch.counts, s)}" }
                    // A blank relative time and a missing total are dropped, and the remaining
                    // parts are joined with " · ".
                    Text((listOfNotNull(relativeTime(batch.startedAt).ifBlank { null }, batch.total?.let { "$it au total" }) + counts)
                        .joinToString(" · "))
                }
            }

            // Decisions
            val decisions = d.decisions ?: emptyList()
            if (decisions.isNotEmpty()) {
                item { Text(t.t("decisions", "Décisions")) }
                // All decisions share this single lazy item rather than one item each.
                item { with(ReviewDecisionsItem(decisions, nav, t)) { invoke() } }
            }
        }
    }
}

// ============ Link handling ============

/**
 * Opens a link from a review through [openKrmLinkIn].
 */
internal fun openReviewLink(nav: NavController, ctx: Context, session: SessionStore.Session, url: String) {
    openKrmLinkIn(nav, ctx, session, url)
}
