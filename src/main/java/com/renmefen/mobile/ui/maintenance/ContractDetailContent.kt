/*
 * Lays out the contract detail screen as a single lazy column built from one loaded contract and
 * many caller-owned state holders. The function keeps no state of its own; it passes those holders
 * down to the child sections, which read and write them. The order of calls sets the order of the
 * items on screen. While no contract is loaded, the column holds at most an error banner and a
 * progress spinner.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Pull-to-refresh body of the contract detail screen: a single lazy column with the
 * contract sections, each shown only when it has data or the user may act on it.
 */
@Composable
internal fun BoxScope.ContractDetailContent(
    dto: MaintContractDetailDto?, lifecycle: Boolean, repo: MaintenanceRepository, scope: CoroutineScope, uuid: String, detailState: MutableState<MaintContractDetailDto?>, context: Context, store: AuthStore, plansState: MutableState<List<PlanDto>?>, plansCanState: MutableState<Map<String, Boolean>?>, schedulesState: MutableState<List<InspectionScheduleDto>?>, primary: Color, nav: NavController, wave2: Boolean, errorState: MutableState<String?>, loadingState: MutableState<Boolean>, confirmLifecycleState: MutableState<String?>, lifecycleBusyState: MutableState<Boolean>, plansErrorState: MutableState<String?>, schedulesErrorState: MutableState<String?>, terminationReasonState: MutableState<String?>, editCustomFieldsState: MutableState<Boolean>, newPlanState: MutableState<Boolean>, newInterventionState: MutableState<Boolean>, newTicketState: MutableState<Boolean>
) {
    // The same theme spacing sets both the outer content padding and the gap between items.
    val spacing = KrmTheme.spacing
    LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(spacing, spacing),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
            // The banner is added before the null check, so a failed load still shows its message
            // even though no contract sections follow.
            errorState.value?.let { item { KrmErrorBanner(it) } }
            if (dto == null) {
                // The spinner appears only while loadingState is true; after a failed or empty
                // load, only the banner, if any, remains.
                if (loadingState.value) item { CircularProgressIndicator(Modifier.padding(KrmTheme.spacing)) }
                // Returning here ends the builder early, so none of the sections below run against
                // a null contract.
                return@LazyColumn
            }
            // The header and the info section are always added once a contract is present.
            item { ContractHeader(dto) }
            // Lifecycle actions appear only when the server grants at least one of them.
            if (lifecycle && listOf("activate", "suspend", "terminate", "generate_schedules").any { dto.can?.get(it) == true }) {
                // This section gets the detail, plans and schedules state holders along with the
                // busy, confirmation and error flags, so it can update them itself.
                item { ContractLifecycleActions(dto, repo, scope, uuid, detailState, context, store, plansState, plansCanState, schedulesState, confirmLifecycleState, lifecycleBusyState, errorState, plansErrorState, schedulesErrorState, loadingState, terminationReasonState) }
            }
            item { ContractInfoSection(dto, primary) }
            // orEmpty treats a null list and an empty list alike, so either one hides the section.
            val customFields = dto.customFields.orEmpty()
            if (customFields.isNotEmpty()) {
                item { ContractCustomFields(repo, uuid, customFields, detailState, context, store, dto, editCustomFieldsState) }
            }
            item {
                // ContractDetailPlansItem returns a value that is then called with the item scope;
                // this plans item is added for every loaded contract.
                ContractDetailPlansItem(repo, uuid, scope, detailState, store, plansState, plansCanState, schedulesState, newPlanState, errorState, plansErrorState, schedulesErrorState, loadingState, nav)(this)
            }
            // Inspection schedules.
            item { ContractDetailInspectionsSection(schedulesState, nav, uuid, schedulesErrorState) }
            val ticketRights = com.renmefen.mobile.ui.maintenance.MaintTicketRights.create(store, dto.can)
            // Either the wave2 flag or ticketRights is enough to add this item; both values are
            // passed on, so the child section gets each one separately.
            if (wave2 || ticketRights) {
                item {
                contractDetailItemContent(repo, uuid, dto, scope, detailState, store, plansState, plansCanState, schedulesState, nav, context, newInterventionState, errorState, plansErrorState, schedulesErrorState, loadingState, newTicketState, wave2, ticketRights)
                }
            }
            // The report section needs both the wave2 flag and a readable "rapports" right in
            // dto.can.
            if (wave2 && MaintRights.readable(dto.can, "rapports")) {
                item { ContractReportSection(repo, uuid) }
            }
            // Element groups, checkpoints and contacts follow the same rule: a list that is null
            // or empty adds no item.
            val elementGroups = dto.elementGroups.orEmpty()
            if (elementGroups.isNotEmpty()) item { ContractElementGroups(elementGroups) }
            val checkpoints = dto.checkpoints.orEmpty()
            if (checkpoints.isNotEmpty()) item { ContractCheckpoints(checkpoints) }
            val contacts = dto.contacts.orEmpty()
            if (contacts.isNotEmpty()) {
                item { ContractContacts(contacts) }
            }
        }
}
