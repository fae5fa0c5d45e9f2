/*
 * Loads an inspection's detail into Compose state holders and runs write actions against it.
 * reloadInspectionDetailAfter sets a finishing flag and runs the action in a coroutine. It then
 * calls loadInspectionDetail to refresh the detail and results before showing a snackbar. Failures
 * go through handleInspectionWriteError, which either sets the write-disabled flag or sets the
 * error text.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Charge le détail de l'inspection et ses résultats, puis coupe l'indicateur de chargement. */
suspend fun loadInspectionDetail(
    repository: MaintenanceRepository?,
    scheduleUuid: String,
    authStore: AuthStore,
    errorState: MutableState<String?>,
    detailState: MutableState<InspectionDetailDto?>,
    resultsState: MutableState<List<InspectionResultDto>>,
    loadingState: MutableState<Boolean>,
) {
    // With no repository, nothing changes, not even the loading flag.
    if (repository == null) return
    errorState.value = null
    try {
        val detail = repository.inspection(scheduleUuid)
        detailState.value = detail
        // A null results list becomes an empty one, so the results state is never null.
        resultsState.value = detail.results ?: emptyList()
    } catch (e: Exception) {
        errorState.value = authStore.errorText(e)
    }
    // Reached after both success and a caught failure, so the loading indicator always stops once
    // a load is attempted.
    loadingState.value = false
}

/**
 * Fusionne un [InspectionResultDto] mis à jour avec l'existant : quand la version
 * mise à jour ne porte pas de `checkpoint` ou d'`element`, on reprend ceux du
 * résultat d'origine.
 */
fun mergeInspectionResult(
    old: InspectionResultDto,
    updated: InspectionResultDto,
): InspectionResultDto = updated.copy(
    checkpoint = updated.checkpoint ?: old.checkpoint,
    element = updated.element ?: old.element,
)

fun handleInspectionWriteError(
    authStore: AuthStore,
    writeDisabledState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    e: Throwable,
) {
    // This one error code switches writing off instead of showing an error message.
    if (e is ApiException && e.code == "MOBILE_INSPECTIONS_DISABLED") {
        writeDisabledState.value = true
    } else {
        errorState.value = authStore.errorText(e)
    }
}

/**
 * Exécute [action] (qui peut renvoyer un [InterventionRefDto]), recharge le
 * détail, et affiche un snackbar de confirmation incluant la référence
 * d'intervention quand elle est connue.
 */
fun reloadInspectionDetailAfter(
    repository: MaintenanceRepository?,
    scope: CoroutineScope,
    finishingState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    scheduleUuid: String,
    authStore: AuthStore,
    errorState: MutableState<String?>,
    detailState: MutableState<InspectionDetailDto?>,
    resultsState: MutableState<List<InspectionResultDto>>,
    loadingState: MutableState<Boolean>,
    writeDisabledState: MutableState<Boolean>,
    action: suspend () -> Any?,
    successMessage: String,
) {
    // While one action is running, further calls are ignored, which blocks double submission.
    if (repository == null || finishingState.value) return
    finishingState.value = true
    scope.launch {
        try {
            // Any result that is not an InterventionRefDto becomes null, so the plain
            // successMessage is used.
            val ref = action() as? InterventionRefDto
            // Recharge le détail avant le snackbar.
            loadInspectionDetail(repository, scheduleUuid, authStore, errorState, detailState, resultsState, loadingState)
            // For example, reference "A1" with alreadyGenerated true gives "Intervention A1 déjà
            // générée", while a blank reference falls back to successMessage.
            val msg = ref?.reference?.takeIf { it.isNotBlank() }?.let { r ->
                if (ref.alreadyGenerated == true)
                    "Intervention $r déjà générée"
                else
                    "Intervention $r générée"
            } ?: successMessage
            snackbarHostState.showSnackbar(msg)
        } catch (e: Exception) {
            handleInspectionWriteError(authStore, writeDisabledState, errorState, e)
        }
        // Cleared after both success and a handled error, so the next action can run.
        finishingState.value = false
    }
}
