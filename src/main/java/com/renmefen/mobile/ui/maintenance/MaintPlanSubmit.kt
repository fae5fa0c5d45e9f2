package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore

// Submit side of the maintenance plan create form. The form's state holders are passed in as
// parameters.

/** POST a new maintenance plan, then notify the created [dto] and close the sheet. On failure
 *  surfaces the readable server error on [errorState]. The site is resolved from the autocomplete
 *  hit when its name matches the typed field, otherwise sent as typed. */
internal suspend fun submitMaintPlan(
    onCreated: (PlanDto) -> Unit,
    repository: MaintenanceRepository,
    session: SessionStore.Session,
    contractUuid: String,
    onDismiss: () -> Unit,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    siteState: MutableState<String>,
    chosenState: MutableState<MaintSiteHitDto?>,
    planNameState: MutableState<String>,
) {
    busyState.value = true
    errorState.value = null
    try {
        val typed = siteState.value.trim()
        // With no hit, a null name compares unequal to the typed string. The hit's uuid is sent
        // only while the trimmed text still equals its name. After choosing "North Depot" and
        // typing "North Depot 2", "North Depot 2" is sent as typed.
        val site = if (chosenState.value?.name == typed) chosenState.value!!.uuid else typed
        val name = planNameState.value.trim()
        val dto = repository.createPlan(session, contractUuid, site, name)
        onCreated(dto)
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorState.value = store.errorText(e)
    }
    // Reached after success and after a caught failure, so the busy flag is cleared in both cases.
    busyState.value = false
}
