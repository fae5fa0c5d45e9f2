/*
 * Lays out the instruction editor as one scrolling list built from the parent screen's
 * MutableState objects. The error banner and the rephrasing item come first, then any conflict
 * warning and problems. The form card, the start-moment controls, the dry-run result and the
 * buttons appear only once a draft exists. Controls write back into the shared states, such as
 * draft for a new backfill mode and sinceDate/sinceTime for the start moment. busy holds the name
 * of the running operation, and the buttons and date row here are enabled only while it is null.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu du [com.renmefen.mobile.ui.components.KrmScaffold] de [JulesInstructionEditScreen] :
 * texte à reformuler, formulaire du brouillon, reprise des mails depuis une date, essai et
 * enregistrement.
 */
@Composable
internal fun JulesInstructionEditContent(
    padding: PaddingValues,
    repo: JulesInstructionsRepository?,
    scope: CoroutineScope,
    store: AuthStore,
    draftScope: String,
    current: InstructionDraft?,
    moduleOpts: Map<String, String>,
    triggerOpts: Map<String, String>,
    editUuid: String?,
    nav: NavController,
    error: MutableState<String?>,
    busy: MutableState<String?>,
    text: MutableState<String>,
    draft: MutableState<InstructionDraft?>,
    conflict: MutableState<InstructionConflict?>,
    problems: MutableState<List<String>>,
    dry: MutableState<DryRunResultDto?>,
    fieldErrors: MutableState<Map<String, String>>,
    sinceDate: MutableState<String?>,
    sinceTime: MutableState<String>,
    estimate: MutableState<BackfillEstimateDto?>,
    estimateError: MutableState<String?>,
    savedWarning: MutableState<String?>,
) {
    // The estimate follows the chosen start moment; "now" leaves it cleared.
    val wantedSince = current?.takeIf { it.applyFrom == "since" }?.let { InstructionsLogic.sinceUtc(sinceDate.value, sinceTime.value) }
    // Without a draft no effect is started, so no estimate is requested before the instruction has
    // loaded or been drafted.
    if (current != null) {
        // Keyed on wantedSince, so each change of date or time cancels the running effect and
        // starts a new one with the new moment.
        LaunchedEffect(repo, wantedSince) {
            BackfillEstimateEffect(current, wantedSince, repo, store, draft, estimate, estimateError)()
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // Each banner, warning and problem is its own lazy item, so they scroll with the form.
        error.value?.let { msg -> item { KrmErrorBanner(msg) } }
        item { JulesInstructionEditItem(repo, scope, store, draftScope, text, busy, draft, conflict, problems, dry, fieldErrors, error) }
        conflict.value?.let { c ->
            InstructionsLogic.overrideWarning(T, c)?.let { w -> item { Text(w, color = KrmTheme.warning, style = KrmTheme.captionFont) } }
        }
        problems.value.forEach { p -> item { Text(p, color = KrmTheme.danger, style = KrmTheme.captionFont) } }
        // With no draft yet, the list stops after the text, conflict and problem items.
        if (current == null) return@LazyColumn

        // The card item is built with the current draft and then invoked with this item scope.
        item { JulesInstructionEditCardItem(current, moduleOpts, triggerOpts, draft, dry, busy, fieldErrors)(this) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    with(JulesInstructionEditFlowChips(current, draft)) { invoke() }
                }
                // The date row, mode chips and estimate lines appear only when applying from a
                // chosen start moment.
                if (current.applyFrom == "since") {
                    SinceRow(sinceDate.value, sinceTime.value, busy.value == null, { sinceDate.value = it }, { sinceTime.value = it })
                    // A mode change stores a copy of the draft, so Compose sees a new value and
                    // recomposes.
                    BackfillModeChips(current.backfillMode) { setDraft(draft, current.copy(backfillMode = it)) }
                    estimate.value?.let { EstimateBlock(it) }
                    estimateError.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
                }
            }
        }
        dry.value?.let { r -> item { DryRunCard(r) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (InstructionsLogic.canDryRun(current)) {
                    // Disabled while another operation runs or when there is no session
                    // repository.
                    KrmSecondaryButton(t("actions.dry_run", "Essayer"), enabled = busy.value == null && repo != null, onClick = {
                        runJulesInstructionEdit(scope, busy, error, store, fieldErrors, "dry") {
                            // current is the draft captured at the last composition, so the dry
                            // run sends what the form showed.
                            dry.value = (repo ?: return@runJulesInstructionEdit).dryRun(current)
                        }
                    })
                }
                // The button spins only while busy holds "save", and saving also needs an
                // approvable draft and a ready backfill estimate.
                KrmPrimaryButton(
                    text = t("actions.save", "Enregistrer"),
                    loading = busy.value == "save",
                    enabled = busy.value == null && repo != null && InstructionsLogic.canApprove(current) &&
                        InstructionsLogic.backfillReady(current, estimate.value),
                ) {
                    runJulesInstructionEdit(scope, busy, error, store, fieldErrors, "save") {
                        val r = repo ?: return@runJulesInstructionEdit
                        // With no editUuid the draft is created as a new instruction; otherwise
                        // the edited one is updated.
                        val saved = if (editUuid == null) r.create(current) else r.update(editUuid, current)
                        // A warning is shown first; the screen closes once it is dismissed.
                        if (saved.warning != null) savedWarning.value = saved.warning else nav.popBackStack()
                    }
                }
            }
        }
    }
}
