/*
 * Renders the closing part of an inspection card. It shows a notice when the client must sign.
 * Then it shows either a non-conformity summary, with an element selector and two actions, or an
 * all-conform message with a single finish action. All state is hoisted MutableState supplied by
 * the caller. This code writes only excluded and signingOnSite directly. Server actions go through
 * reloadInspectionDetailAfter, which receives the repository call as a lambda plus a success
 * message. When a signature is required, the finish buttons only raise signingOnSite so the caller
 * can run its signing flow.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.InspectionCardContent(
    mustSign: Boolean, nonConform: Int, ncElements: List<InspectionElementDto>,
    results: MutableState<List<InspectionResultDto>>,
    detail: MutableState<InspectionDetailDto?>, repo: MaintenanceRepository?, scope: CoroutineScope,
    scheduleId: String, store: AuthStore, snackbar: SnackbarHostState,
    error: MutableState<String?>, loading: MutableState<Boolean>, writeDisabled: MutableState<Boolean>,
    excluded: MutableState<Set<Long>>,
    finishing: MutableState<Boolean>, signingOnSite: MutableState<Boolean>, signBusy: MutableState<Boolean>,
) {
    if (mustSign) {
        Text(
            "Votre société exige la signature du client pour terminer ce passage.",
            style = KrmTheme.captionFont, color = KrmTheme.Gray.g600,
        )
        Spacer(Modifier.height(8.dp))
    }
    if (nonConform > 0) {
        Text("$nonConform non-conformité(s) relevée(s).", style = KrmTheme.captionFont,
            color = KrmTheme.danger)
        // With several non-conform elements, let the user pick which ones the intervention
        // covers; all are included by default.
        if (ncElements.size > 1) {
            Spacer(Modifier.height(6.dp))
            Text("Éléments à inclure dans l'intervention", style = KrmTheme.font(13, FontWeight.SemiBold),
                color = KrmTheme.Gray.g800)
            ncElements.forEach { el ->
                val pid = el.placedElementId ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // excluded holds the ids the user unchecked, so a checked box means the id is
                    // absent from the set. Checking removes the id and unchecking adds it; each
                    // toggle assigns a new set, so Compose sees a changed value.
                    Checkbox(checked = pid !in excluded.value,
                        onCheckedChange = { checked -> excluded.value = if (checked) excluded.value - pid
                            else excluded.value + pid })
                    // The label joins the name, or the fallback "Élément", with a non-blank code.
                    // For example, name "Pompe" and code "P1" give "Pompe · P1", while a blank
                    // code shows the name alone.
                    Text(listOfNotNull(el.name ?: "Élément", el.code?.takeIf { it.isNotBlank() }).joinToString(" · "),
                        style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // included is the list of non-conform ids not excluded. For example, ids 4, 7 and 9 with 7
        // excluded give [4, 9], and the button then reads "(2 élément(s))".
        val included = ncElements.mapNotNull { it.placedElementId }.filter { it !in excluded.value }
        // The count appears only when something is excluded and the selector is visible, that is,
        // when there is more than one element.
        val genLabel = if (excluded.value.isNotEmpty() && ncElements.size > 1)
            "Générer l'intervention (${included.size} élément(s))" else "Générer l'intervention"
        // Disabled only when the selector is shown and every element is unchecked. With a single
        // non-conform element the button always stays enabled.
        KrmPrimaryButton(
            genLabel, loading = finishing.value, enabled = !(ncElements.size > 1 && included.isEmpty())) {
            // Nothing excluded: send an empty selection.
            val filter = if (excluded.value.isEmpty()) emptyList() else included
            // If repo is null, the safe call makes the lambda yield null without contacting
            // anything. filter is computed at click time from the current exclusion set.
            reloadInspectionDetailAfter(repo, scope, finishing, snackbar, scheduleId, store, error, detail,
                results, loading, writeDisabled, {
                    repo?.generateIntervention(scheduleId, filter) }, "Intervention générée")
        }
        Spacer(Modifier.height(6.dp))
        // When a signature is required, finishing without an intervention is not offered. This
        // button only opens the signing flow and is disabled while an action is in progress.
        if (mustSign) {
            KrmSecondaryButton("Faire signer et terminer", enabled = !finishing.value,
                modifier = Modifier.fillMaxWidth()) { signingOnSite.value = true }
        } else {
            KrmSecondaryButton("Terminer sans intervention", enabled = !finishing.value,
                modifier = Modifier.fillMaxWidth()) {
                reloadInspectionDetailAfter(repo, scope, finishing, snackbar, scheduleId, store, error, detail,
                    results, loading, writeDisabled, {
                        repo?.completeInspection(scheduleId) }, "Inspection terminée")
            }
        }
    } else {
        Text("Tous les points sont conformes.", style = KrmTheme.captionFont,
            color = KrmTheme.success)
        Spacer(Modifier.height(8.dp))
        if (mustSign) {
            // In the all-conform branch, the signing button's spinner follows signBusy rather than
            // finishing.
            KrmPrimaryButton("Faire signer et terminer", loading = signBusy.value) {
                signingOnSite.value = true }
        } else {
            KrmPrimaryButton("Terminer l'inspection", loading = finishing.value) {
                reloadInspectionDetailAfter(repo, scope, finishing, snackbar, scheduleId, store, error, detail,
                    results, loading, writeDisabled, {
                        repo?.completeInspection(scheduleId) }, "Inspection terminée")
            }
        }
    }
}
