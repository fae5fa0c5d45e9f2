package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.ScreenChrome
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/** Actions fournies par l'hôte de l'écran. */
@Composable
internal fun RowScope.ScreenChromeActions(chrome: ScreenChrome) = chrome.actions(this)

/** Chargement, erreur avec « Réessayer », sinon le contenu. */
@Composable
internal fun LoadableBody(loading: Boolean, error: String?, onRetry: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    when {
        loading -> KrmLoading()
        error != null -> KrmErrorState(error) { onRetry() }
        else -> Column(content = content)
    }
}

/** Chiffre et libellé d'une case de statistiques. */
@Composable
internal fun Stat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, style = KrmTheme.font(18, FontWeight.Bold))
        Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
    }
}

/** Bandeau : l'écriture est refusée sur ce passage. */
@Composable
internal fun WriteBlockedBanner(modifier: Modifier = Modifier) {
    KrmErrorBanner("Votre compte ne permet pas de modifier ce passage.", modifier)
}

/** Choix d'une nouvelle date puis replanification du passage ; [onConfirm] reçoit la date (AAAA-MM-JJ). */
@Composable
internal fun RescheduleDialog(repo: MaintenanceRepository?, scheduleUuid: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    if (error.value.isNotEmpty()) KrmErrorBanner(error.value, Modifier.padding(horizontal = 16.dp))
    KrmDatePickerDialog(null, onDismiss) { date ->
        val r = repo ?: return@KrmDatePickerDialog
        if (date == null) return@KrmDatePickerDialog
        scope.launch { rescheduleScheduleItem(r, scheduleUuid, date, onConfirm, store, error) }
    }
}

/** Défilement de la vue élément : à chaque changement d'élément, on remonte en tête de ses points. */
internal object InspectionElementAutoScroll {
    suspend fun scrollToSelectedElement(listState: LazyListState, selectedElementKey: String?) {
        // Summary mode (no element) keeps its own position.
        if (selectedElementKey != null) listState.animateScrollToItem(0)
    }
}

/** Élément sans point de contrôle. */
@Composable
internal fun NoElementResults() {
    Text("Aucun point de contrôle pour cet élément.", color = KrmTheme.Gray.g500, style = KrmTheme.bodyFont)
}

/** Passage sans aucun point de contrôle. */
@Composable
internal fun NoResultsNotice() {
    Text("Aucun point de contrôle sur ce passage.", color = KrmTheme.Gray.g500, style = KrmTheme.bodyFont)
}

/** Passage terminé : plus d'action de clôture. */
@Composable
internal fun CompletedNotice() {
    KrmCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.CheckCircle, null, tint = KrmTheme.success)
            Text("Inspection terminée", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
        }
    }
}

/**
 * Intitulé du point puis sa carte de saisie ([ResultCard]) : chaque enregistrement passe par [UpdateResultHandler], qui
 * met à jour la liste des résultats du passage ; les pièces jointes ajoutées ou supprimées y sont reportées.
 */
@Composable
internal fun ResultItem(
    result: InspectionResultDto,
    repo: MaintenanceRepository,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    store: AuthStore,
    resultsState: MutableState<List<InspectionResultDto>>,
    writeDisabledState: MutableState<Boolean>,
    detailState: MutableState<InspectionDetailDto?>,
    signatureQueuedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // La carte complète (ResultCardContent) porte son propre intitulé.
        if (result.checkpoint?.measurementOnly == true || result.inputType == "checkbox") {
            Text(result.title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            result.checkpoint?.meta?.takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        ResultCard(
            result = result,
            readOnly = writeDisabledState.value,
            repo = repo,
            snackbar = snackbar,
            onSave = UpdateResultHandler(repo, scope, store, result, resultsState, snackbar, writeDisabledState, errorState),
            onPhotoAdded = { p -> resultsState.value = resultsState.value.map { if (it.id == result.id) it.copy(photos = it.photos.orEmpty() + p) else it } },
            onPhotoRemoved = { id -> resultsState.value = resultsState.value.map { r -> if (r.id == result.id) r.copy(photos = r.photos?.filter { it.id != id }) else r } },
            onError = { errorState.value = store.errorText(it) },
        )
    }
}

/** Actions du passage : replanifier (choix d'une date) et facturer (lien « Voir la facture »). */
@Composable
internal fun ActionsRow(
    d: InspectionDetailDto,
    scheduleUuid: String,
    nav: NavController,
    repo: MaintenanceRepository,
    store: AuthStore,
    scope: CoroutineScope,
    resultsState: MutableState<List<InspectionResultDto>>,
    detailState: MutableState<InspectionDetailDto?>,
    invoicingState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    val rescheduling = remember { mutableStateOf(false) }
    val locked = d.locked == true || d.isSigned == true
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!locked && MaintRights.reschedule(store, d.can)) KrmSecondaryButton("Replanifier", compact = true) { rescheduling.value = true }
        KrmSecondaryButton(if (invoicingState.value) "Facturation…" else "Facturer", enabled = !invoicingState.value, compact = true) {
            // Créer la facture depuis le passage.
            // The invoicing flag blocks a second tap from starting another invoice request while one
            // is in flight.
            if (invoicingState.value) return@KrmSecondaryButton
            invoicingState.value = true
            scope.launch {
                try {
                    val ref = repo.invoiceFromInspection(scheduleUuid)
                    // Recharge le détail du passage.
                    loadInspectionDetail(repo, scheduleUuid, store, errorState, detailState, resultsState, loadingState)
                    val msg = "Facture ${ref.number ?: ""} créée".trim()
                    // showSnackbar suspends until the snackbar is dismissed or its action is tapped,
                    // so invoicing stays true until then.
                    val action = snackbar.showSnackbar(msg, "Voir la facture")
                    if (action == SnackbarResult.ActionPerformed) {
                        // Navigation happens only when the returned reference carries a document uuid.
                        ref.documentUuid?.let { nav.navigate("documents/$it") }
                    }
                } catch (e: Exception) {
                    errorState.value = store.errorText(e)
                }
                // This sits outside the try, so the flag clears after both success and error.
                invoicingState.value = false
            }
        }
    }
    if (rescheduling.value) {
        RescheduleDialog(repo, scheduleUuid, onDismiss = { rescheduling.value = false }, onConfirm = { date ->
            rescheduling.value = false
            scope.launch { showRescheduledNotice(snackbar, date, repo, scheduleUuid, store, errorState, detailState, resultsState, loadingState) }
        })
    }
}

/** Lien vers le document du passage. */
@Composable
internal fun DocumentLink(nav: NavController, doc: MaintDocumentRefDto, primary: Color) {
    KrmCard(Modifier.fillMaxWidth(), padding = 0.dp) {
        InfoLine(Icons.Filled.Description, "Document " + (doc.number ?: ""), "Voir le document", tint = primary,
            trailing = { Icon(Icons.Filled.ChevronRight, null) },
            onClick = doc.uuid?.let { u -> { nav.navigate("documents/$u") } })
    }
}

/** Lien vers l'intervention générée depuis le passage. */
@Composable
internal fun InterventionLink(nav: NavController, interventionUuid: String, d: InspectionDetailDto, primary: Color) {
    KrmCard(Modifier.fillMaxWidth(), padding = 0.dp) {
        InfoLine(Icons.Filled.Build, "Intervention " + (d.intervention?.reference ?: ""), "Voir l'intervention", tint = primary,
            trailing = { Icon(Icons.Filled.ChevronRight, null) }, onClick = { nav.navigate("maintenance/intervention/$interventionUuid") })
    }
}

/** Tirer pour rafraîchir : l'indicateur dure le temps du rechargement. */
internal suspend fun refreshInspectionDetail(
    refreshingState: MutableState<Boolean>,
    repo: MaintenanceRepository,
    scheduleUuid: String,
    store: AuthStore,
    errorState: MutableState<String?>,
    detailState: MutableState<InspectionDetailDto?>,
    resultsState: MutableState<List<InspectionResultDto>>,
    loadingState: MutableState<Boolean>,
) {
    refreshingState.value = true
    loadInspectionDetail(repo, scheduleUuid, store, errorState, detailState, resultsState, loadingState)
    refreshingState.value = false
}
