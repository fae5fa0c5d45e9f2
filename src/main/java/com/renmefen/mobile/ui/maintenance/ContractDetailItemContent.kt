/*
 * Renders the « Éléments » block of a maintenance contract detail inside a lazy list item,
 * together with two creation sheets. Each sheet is shown while a boolean state owned by the caller
 * is true: the buttons set it to true and the sheet's dismiss callback sets it back to false.
 * After an intervention is saved, the contract, plans, plan-element rights and schedules are
 * reloaded into the caller's states, and loadingState is cleared once all of them have finished.
 * After a ticket is saved, the code tries to open the ticket screen and shows a toast if it
 * cannot.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Bloc « Éléments » : ligne vers les éléments sous contrat (wave 2) +
 * actions de création (intervention / ticket, selon les droits).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.contractDetailItemContent(
    repo: MaintenanceRepository,
    uuid: String,
    detail: MaintContractDetailDto,
    scope: CoroutineScope,
    detailState: MutableState<MaintContractDetailDto?>,
    store: AuthStore,
    plansState: MutableState<List<PlanDto>?>,
    plansCanState: MutableState<Map<String, Boolean>?>,
    schedulesState: MutableState<List<InspectionScheduleDto>?>,
    nav: NavController,
    ctx: Context,
    newInterventionState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    plansErrorState: MutableState<String?>,
    schedulesErrorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    newTicketState: MutableState<Boolean>,
    wave2: Boolean,
    canTicket: Boolean,
) {
    // Sheet de création d'intervention (reload le détail après création).
    if (newInterventionState.value) {
        MaintInterventionFormSheet(repo, uuid, detail.customer, detail.customerSite,
            detail.interventionDefaults,
            { newInterventionState.value = false },
        ) { scope.launch {
            // If the contract reload fails, only errorState is set, and the plan and schedule
            // reloads below still run.
            runCatching { repo.contract(uuid) }.onSuccess { detailState.value = it }
                .onFailure { errorState.value = it.message ?: "Erreur" }
            // Clearing the earlier errors first means a successful refetch leaves no old message
            // behind.
            plansErrorState.value = null; schedulesErrorState.value = null
            // The member right is read once, before the parallel fetches start.
            val mr = MaintCreateRights.member(store)
            // coroutineScope suspends until every async started inside it has completed, so
            // loadingState is cleared only after all of them end.
            coroutineScope {
                // The async yields the Result from runCatching, because onSuccess and onFailure
                // return the same Result, so pc can read the loaded plans with getOrNull.
                val p = async { runCatching { repo.plans(uuid) }.onSuccess { plansState.value = it.items.orEmpty() }.onFailure { plansErrorState.value = it.message ?: "Erreur" } }
                // Waits for p and uses the list it loaded. Skipped when the member right is
                // missing; nothing is fetched when no plans were loaded.
                val pc: Deferred<*>? = if (mr) async { val items = p.await().getOrNull()?.items.orEmpty(); if (items.isNotEmpty()) plansCanState.value = fetchPlanElementsCan(repo, items) } else null
                // The schedules fetch runs at the same time as the plans fetch and does not wait
                // for it.
                val s = async { runCatching { repo.schedules(uuid) }.onSuccess { schedulesState.value = it.items.orEmpty() }.onFailure { schedulesErrorState.value = it.message ?: "Erreur" } }
                // listOfNotNull drops pc when it is null, so without the member right only p and s
                // are awaited.
                listOfNotNull(p, pc, s).awaitAll()
            }
            loadingState.value = false
        } }
    }
    // Sheet de création de ticket client (ouvre la fiche du ticket si possible, sinon toast).
    if (newTicketState.value) {
        // The sheet receives the created ticket when saving succeeds.
        MaintTicketFormSheet(repo, uuid, detail.customer, { newTicketState.value = false }) { created ->
            val openedDetail = created.id?.let { runCatching { nav.navigate("tickets/$it") }.isSuccess } == true
            // openedDetail is false when the ticket has no id or when navigate throws.
            if (!openedDetail) {
                // With number 42 the text is "Ticket #42 créé."; with no number it is "Ticket
                // créé."
                Toast.makeText(ctx, "Ticket ${created.number?.let { "#$it " } ?: ""}créé.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    Section("Éléments") {
        // With elementsCount 3 the label is "3 élément(s) sous contrat"; a null count gives the
        // generic label.
        if (wave2) InfoLine(Icons.Filled.Category, detail.elementsCount?.let { "$it élément(s) sous contrat" } ?: "Éléments sous contrat", "Dernier et prochain contrôle, tickets ouverts", trailing = { Icon(Icons.Filled.ChevronRight, contentDescription = null) }, onClick = { nav.navigate("maintenance/contract/$uuid/elements") })
        // An intervention needs wave2 and the rights check, while a ticket depends only on
        // canTicket.
        val canIntervention = wave2 && MaintCreateRights.intervention(store, detail.can)
        if (canIntervention || canTicket) {
            // The divider only separates the buttons from the row above, and that row exists only
            // when wave2 is true.
            if (wave2) KrmDivider(indent = 46.dp)
            // FlowRow moves the second button onto a new line when both do not fit side by side.
            FlowRow(Modifier.padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (canIntervention) TextButton({ newInterventionState.value = true }) { Text("Nouvelle intervention") }
                if (canTicket) TextButton({ newTicketState.value = true }) { Text("Nouveau ticket client") }
            }
        }
    }

}
