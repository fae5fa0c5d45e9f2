/*
 * Renders the plans section of a maintenance contract detail inside a lazy list item, driven by
 * MutableState holders supplied by the caller. Each recomposition reads plans, plansError and
 * newPlan. While newPlan is true, a creation sheet is shown; saving a plan launches
 * contractDetailLoad on the given scope, which refreshes the detail, plans, rights and schedules
 * together. Rows navigate to a plan route, and the create button appears only when
 * MaintCreateRights.plan allows it.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders are shared with the caller: this class writes newPlan itself and passes the
 * rest to contractDetailLoad when a plan is saved.
 */
internal class ContractDetailPlansItem(
    private val repository: MaintenanceRepository,
    private val uuid: String,
    private val scope: CoroutineScope,
    private val detail: MutableState<MaintContractDetailDto?>,
    private val store: AuthStore,
    private val plans: MutableState<List<PlanDto>?>,
    private val plansCan: MutableState<Map<String, Boolean>?>,
    private val schedules: MutableState<List<InspectionScheduleDto>?>,
    private val newPlan: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val plansError: MutableState<String?>,
    private val schedulesError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val nav: NavController,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Formulaire de création de plan rattaché au contrat, prérempli avec l'uuid
        // et le site du contrat. onSaved relance le chargement du contrat.
        if (newPlan.value) {
            // remember keeps one lambda instance across recompositions, so MaintPlanFormSheet gets
            // a stable onDismiss.
            val closeNewPlan = remember { { newPlan.value = false } }
            // Keyed on the listed values, so the callback is rebuilt when any of them changes;
            // error, plansError, schedulesError and loading are captured from the instance without
            // being keys. The created PlanDto is ignored and the whole contract is reloaded
            // instead.
            val onPlanSaved = remember(
                scope,
                repository,
                uuid,
                detail,
                store,
                plans,
                plansCan,
                schedules,
            ) {
                { _: PlanDto ->
                    scope.launch {
                        contractDetailLoad(
                            repository,
                            error,
                            plansError,
                            schedulesError,
                            uuid,
                            detail,
                            store,
                            plans,
                            plansCan,
                            schedules,
                            loading,
                        )
                    }
                    // The explicit Unit makes the lambda return Unit rather than the Job produced
                    // by launch.
                    Unit
                }
            }
            MaintPlanFormSheet(
                repo = repository,
                contractUuid = uuid,
                defaultSite = detail.value?.customerSite,
                onDismiss = closeNewPlan,
                onCreated = onPlanSaved,
            )
        }

        // Read once so the subtitle and every branch below see the same list.
        val currentPlans = plans.value
        // The subtitle only appears once plans are loaded, e.g. 7 plans give "7 · lecture seule";
        // null plans leave it absent.
        val plansSub = currentPlans?.let { "${it.size} · lecture seule" }
        Section(title = "Plans", subtitle = plansSub) {
            val planError = plansError.value
            // An error takes precedence over the loading and empty states; null plans with no
            // error means loading is still in progress.
            if (planError != null) {
                Text(
                    planError,
                    style = KrmTheme.captionFont,
                    color = KrmTheme.danger,
                    modifier = Modifier.padding(14.dp),
                )
            } else if (currentPlans == null) {
                KrmLoading()
            } else if (currentPlans.isEmpty()) {
                Text(
                    "Aucun plan rattaché à ce contrat.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.textMuted,
                    modifier = Modifier.padding(14.dp),
                )
            } else {
                // At most five rows are shown here; the rest are reached through the "see all"
                // line.
                val preview = currentPlans.take(5)
                preview.forEachIndexed { i, p ->
                    val openPlan = remember(nav, p) {
                        { nav.navigate("maintenance/plan/${p.uuid}") }
                    }
                    PlanRow(plan = p, onClick = openPlan)
                    // A divider follows every row except the last, unless a "see all" line comes
                    // next. For example, 3 plans give 2 dividers, while 8 plans show 5 rows with 5
                    // dividers.
                    if (i < preview.lastIndex || currentPlans.size > preview.size) {
                        KrmDivider(indent = 62.dp)
                    }
                }
                if (currentPlans.size > preview.size) {
                    val onSeeAll = remember(nav, uuid) { { nav.navigate("maintenance/contract/$uuid/plans") } }
                    // The label carries the full count, e.g. "Voir les 8 plans".
                    MoreLine("Voir les ${currentPlans.size} plans", onSeeAll)
                }
            }
        }
        // Rights combine the store with the contract's can map and the plans' can map; either map
        // may still be null before loading finishes.
        if (MaintCreateRights.plan(store, detail.value?.can, plansCan.value)) {
            // Setting newPlan to true makes the sheet at the top of invoke show on the next
            // recomposition.
            val openNewPlan = remember { { newPlan.value = true } }
            TextButton(
                onClick = openNewPlan,
                modifier = Modifier.padding(horizontal = 6.dp),
            ) { Text("Nouveau plan") }
        }
    }
}
