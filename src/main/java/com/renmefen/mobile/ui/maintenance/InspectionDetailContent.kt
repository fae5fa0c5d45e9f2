/*
 * Renders the inspection screen body as one lazy list that shows either the measures of a single
 * selected element or a summary with actions, signature, links and closing controls. An instance
 * holds a snapshot of the detail, the results grouped by element key and precomputed counts, along
 * with the mutable states that the child composables receive and may update. Calling it emits the
 * list, and it reads those states while composing so that changes to them trigger recomposition.
 * The shared selected-element key picks the mode: null gives the summary, and a key gives the
 * element detail.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Rendering reads the `detail` snapshot and never `detailState.value`, so a detail passed to
 * children through detailState appears here only when the class is built again with that value.
 * The counts total, answered and nonConform arrive precomputed and are not derived from the
 * results in this class.
 */
internal class InspectionDetailContent(
    private val detail: InspectionDetailDto?,
    private val byElement: Map<String, List<InspectionResultDto>>,
    private val selectedElementKeyState: MutableState<String?>,
    private val detailState: MutableState<InspectionDetailDto?>,
    private val resultsState: MutableState<List<InspectionResultDto>>,
    private val errorState: MutableState<String?>,
    private val writeDisabledState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val signatureQueuedState: MutableState<Boolean>,
    private val invoicingState: MutableState<Boolean>,
    private val signingOnSiteState: MutableState<Boolean>,
    private val sendingRemoteState: MutableState<Boolean>,
    private val signBusyState: MutableState<Boolean>,
    private val finishingState: MutableState<Boolean>,
    private val excludedState: MutableState<Set<Long>>,
    private val nav: NavController,
    private val repo: MaintenanceRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val snackbar: SnackbarHostState,
    private val scheduleUuid: String,
    private val primary: Color,
    private val total: Int,
    private val answered: Int,
    private val nonConform: Int,
    private val ncElements: List<InspectionElementDto>,
) {
    @Composable
    operator fun invoke(pullToRefreshEscape: BoxScope) {
        val selectedElementKey = selectedElementKeyState.value
        // Auto-scroll vers l'élément sélectionné à chaque changement de tab.
        val listState = rememberLazyListState()
        // The effect is keyed on the selected key, so it restarts whenever the key changes,
        // including when it changes to null. It passes the current state value rather than the
        // captured one.
        LaunchedEffect(selectedElementKey) {
            InspectionElementAutoScroll.scrollToSelectedElement(listState, selectedElementKeyState.value)
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(KrmTheme.spacing, KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error banner and the write-blocked banner come before the mode split, so they
            // appear at the top in both detail and summary mode.
            errorState.value?.let { msg ->
                item { KrmErrorBanner(msg) }
            }
            if (writeDisabledState.value) {
                item { WriteBlockedBanner() }
            }

            val d = detail
            // With no detail loaded, only the banners and an optional spinner are emitted, even if
            // results exist. Returning here skips both modes.
            if (d == null) {
                if (loadingState.value) item { KrmLoading() }
                return@LazyColumn
            }

            val selectedEl = selectedElementKeyState.value
            if (selectedEl != null) {
                // ━━━ Mode détail élément ━━━
                // Détail = les mesures d'un même élément (un mot-clé groupe
                // souvent plusieurs mesures). En-tête + élément suivant.
                val items = byElement[selectedEl].orEmpty()
                // The first result's element stands in as the header for the whole group. An
                // unknown key gives an empty list, so it gives no header either.
                val firstElement: InspectionElementDto? = items.firstOrNull()?.element
                // The header appears only when the element has something to show: a non-blank code
                // or a plan uuid.
                if (firstElement != null && (!firstElement.code.isNullOrBlank() || firstElement.planUuid != null)) {
                    item(key = "el-head-$selectedEl") {
                        InspectionItemContent(nav, firstElement)
                    }
                }
                // An empty group still gets the next-element item below, so the user can move on
                // from an element that has no results.
                if (items.isEmpty()) {
                    item { NoElementResults() }
                }
                // Result ids are used as item keys, so they must be unique within the group.
                // Compose LazyColumn rejects duplicate keys.
                items(items, key = { it.id }) { r ->
                    ResultItem(
                        result = r,
                        repo = repo,
                        snackbar = snackbar,
                        scope = scope,
                        store = store,
                        resultsState = resultsState,
                        writeDisabledState = writeDisabledState,
                        detailState = detailState,
                        signatureQueuedState = signatureQueuedState,
                        errorState = errorState,
                    )
                }
                // Navigation order is the map's key iteration order, and next() is computed from
                // that order and the current key.
                val keys = byElement.keys.toList()
                val nextKey = InspectionElementNav.next(keys, selectedEl)
                // The item key embeds the selected key, so switching elements gives this item a
                // new identity instead of reusing the previous one.
                item(key = "el-next-$selectedEl") {
                    ElementNavContent(
                        keys = keys,
                        nextKey = nextKey,
                        byElement = byElement,
                        selectedElementKey = selectedElementKeyState,
                    )(this)
                }
                // Ending the builder here keeps the summary items out of detail mode.
                return@LazyColumn
            }

            // ━━━ Mode summary ━━━
            item {
                // Passing `this` hands the section the LazyItemScope it is invoked in.
                InspectionSummarySection(total, answered, nonConform, primary, d, nav, resultsState)(this)
            }

            item {
                // The actions row always appears in summary mode. It receives loading and
                // invoicing state to update during its own operations.
                ActionsRow(
                    d = d,
                    scheduleUuid = scheduleUuid,
                    nav = nav,
                    repo = repo,
                    store = store,
                    scope = scope,
                    resultsState = resultsState,
                    detailState = detailState,
                    invoicingState = invoicingState,
                    snackbar = snackbar,
                    errorState = errorState,
                    loadingState = loadingState,
                )
            }

            // Panneau de signature du rapport de passage, affiché aussi
            // quand la visite est `completed`.
            item(key = "passage-signature") {
                // The panel is emitted regardless of status or write access. PassageSignatureCard
                // receives the queued and write flags and decides itself.
                PassageSignatureCard(d, signatureQueuedState.value, !writeDisabledState.value,
                    onSignOnSite = { signingOnSiteState.value = true }, onSendRemote = { sendingRemoteState.value = true })
            }

            // Lien vers le document de la visite. Masqué si absent.
            d.document?.let { doc ->
                item { DocumentLink(nav, doc, primary) }
            }

            // Lien vers l'intervention rattachée à cette visite. Masqué si
            // aucune intervention n'a d'uuid.
            d.intervention?.uuid?.let { interventionUuid ->
                item { InterventionLink(nav, interventionUuid, d, primary) }
            }

            // Message lisible quand il n'y a aucun résultat.
            if (resultsState.value.isEmpty()) {
                // This checks the full results state, not byElement, so the notice follows the
                // live list even when the grouping is stale.
                item { NoResultsNotice() }
            }

            // Onglets par élément, sous les résultats. Un mot-clé groupe souvent plusieurs mesures.
            if (byElement.isNotEmpty()) {
                // The tabs receive the same selected-key state that switches this list into detail
                // mode.
                item { InspectionElementsItem(byElement, selectedElementKeyState) }
            }

            // Actions de clôture quand toutes les mesures sont renseignées.
            val needsSignatureCheck = d.signaturePolicy?.required == true
            // Example: total 10, answered 10, status "in_progress" and locked null or false gives
            // true. Any unanswered measure, total 0, a completed status or locked true gives
            // false.
            val readyNormally = total > 0 && answered == total &&
                d.status != "completed" && d.locked != true
            // Write access is checked separately from readiness, so a ready inspection with writes
            // blocked shows no finish controls.
            val canFinish = !writeDisabledState.value && readyNormally
            // Signature client requise mais ni confirmée par le serveur
            // (isSigned) ni en attente locale (signatureQueued).
            val mustSign = needsSignatureCheck && (d.isSigned != true) && !signatureQueuedState.value
            // A queued signature hides the finish item entirely. A completed status already makes
            // readyNormally false, so completed visits always fall through to the notice branch.
            if (canFinish && !signatureQueuedState.value) {
                item {
                    InspectionFinishItem(
                        mustSign = mustSign,
                        nonConform = nonConform,
                        ncElements = ncElements,
                        repository = repo,
                        store = store,
                        scope = scope,
                        scheduleUuid = scheduleUuid,
                        snackbarHostState = snackbar,
                        detailState = detailState,
                        resultsState = resultsState,
                        finishingState = finishingState,
                        excludedState = excludedState,
                        signingOnSiteState = signingOnSiteState,
                        signBusyState = signBusyState,
                        errorState = errorState,
                        loadingState = loadingState,
                        writeDisabledState = writeDisabledState,
                    )
                }
            } else if (d.status == "completed") {
                // A non-completed visit that cannot finish, for example because answers are
                // missing, writes are blocked or a signature is queued, gets neither the finish
                // item nor this notice.
                item { CompletedNotice() }
            }
        }
    }
}
