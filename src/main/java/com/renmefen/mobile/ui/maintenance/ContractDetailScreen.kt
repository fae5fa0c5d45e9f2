/*
 * Builds the maintenance contract screen and its sections. ContractDetailScreen keeps all screen
 * state in remembered MutableState values and hands them to the section composables, so a change
 * made in one section shows up everywhere else. Data is loaded through contractDetailLoad on first
 * composition, on pull to refresh with ApiCacheBypass, and again after a lifecycle action.
 * contractDetailScreenLoad fetches the contract, its plans and its passages at the same time, and
 * each failure goes to its own message. The reports section runs its own fetch.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Fiche d'un contrat de maintenance : en-tête, cycle de vie, plans, passages, tickets, rapports, éléments, points de contrôle, contacts. */
@Composable
fun ContractDetailScreen(nav: NavController, contractUuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The repository is rebuilt whenever the session changes. It is null without a session, and
    // then nothing loads and the content area stays empty.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    // These states are keyed by contractUuid, so opening another contract starts them from null.
    val detail = remember(contractUuid) { mutableStateOf<MaintContractDetailDto?>(null) }
    val plans = remember(contractUuid) { mutableStateOf<List<PlanDto>?>(null) }
    val plansCan = remember(contractUuid) { mutableStateOf<Map<String, Boolean>?>(null) }
    val schedules = remember(contractUuid) { mutableStateOf<List<InspectionScheduleDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val plansError = remember { mutableStateOf<String?>(null) }
    val schedulesError = remember { mutableStateOf<String?>(null) }
    // Starts true, so the screen shows as loading until the first load sets it back to false.
    val loading = remember { mutableStateOf(true) }
    // Holds the key of the lifecycle action waiting for confirmation; null means no dialog is
    // open.
    val confirmLifecycle = remember { mutableStateOf<String?>(null) }
    val lifecycleBusy = remember { mutableStateOf(false) }
    val terminationReason = remember { mutableStateOf<String?>(null) }
    val editCustomFields = remember { mutableStateOf(false) }
    val newPlan = remember { mutableStateOf(false) }
    val newIntervention = remember { mutableStateOf(false) }
    val newTicket = remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val wave2 = store.hasCapability("maintenance.wave2")

    // The effect restarts when the repository or the uuid changes. With no repository it returns
    // at once and loading stays true.
    LaunchedEffect(repo, contractUuid) {
        val r = repo ?: return@LaunchedEffect
        contractDetailLoad(r, error, plansError, schedulesError, contractUuid, detail, store, plans, plansCan, schedules, loading)
    }

    // The title falls back to "Contrat" until the detail has loaded.
    KrmScaffold(title = detail.value?.title ?: "Contrat", onBack = { nav.popBackStack() }) { pad ->
        PullToRefreshBox(
            refreshing,
            {
                // Without a repository the pull does nothing and the refreshing flag is never set.
                val r = repo ?: return@PullToRefreshBox
                // ApiCacheBypass goes into the coroutine context, so the refresh bypasses the API
                // cache.
                scope.launch(ApiCacheBypass) {
                    refreshing = true
                    contractDetailLoad(r, error, plansError, schedulesError, contractUuid, detail, store, plans, plansCan, schedules, loading)
                    refreshing = false
                }
            },
            Modifier.fillMaxSize().padding(pad),
        ) {
            // With no repository the refresh box has no content.
            val r = repo ?: return@PullToRefreshBox
            ContractDetailContent(
                detail.value, wave2, r, scope, contractUuid, detail, context, store, plans, plansCan, schedules, krmPrimary, nav, wave2,
                error, loading, confirmLifecycle, lifecycleBusy, plansError, schedulesError, terminationReason, editCustomFields,
                newPlan, newIntervention, newTicket,
            )
        }
    }
}

/** Charge le contrat puis, en parallèle, ses plans et ses passages ; chaque échec va dans son propre message. */
suspend fun contractDetailScreenLoad(
    repo: MaintenanceRepository,
    error: MutableState<String?>,
    plansError: MutableState<String?>,
    schedulesError: MutableState<String?>,
    uuid: String,
    detail: MutableState<MaintContractDetailDto?>,
    store: AuthStore,
    plans: MutableState<List<PlanDto>?>,
    plansCan: MutableState<Map<String, Boolean>?>,
    schedules: MutableState<List<InspectionScheduleDto>?>,
    loading: MutableState<Boolean>,
) {
    // All three messages are cleared before fetching, so a failure from an earlier load does not
    // stay on screen. Data already loaded is kept until a success replaces it.
    error.value = null; plansError.value = null; schedulesError.value = null
    // coroutineScope returns only once all three async children have finished.
    coroutineScope {
        // Each fetch returns a Result, so a failure is handled inside its own branch and the other
        // two still run. When the contract fails, detail keeps its previous value.
        val c = async { contractResult(repo, uuid).onSuccess { detail.value = it }.onFailure { error.value = store.errorText(it) } }
        val p = async {
            // plansCan takes the response's can map as it is, and that map can be null.
            plansResult(repo, uuid).onSuccess { plans.value = it.items.orEmpty(); plansCan.value = it.can }
                .onFailure { plansError.value = store.errorText(it) }
        }
        val s = async { schedulesResult(repo, uuid).onSuccess { schedules.value = it.items.orEmpty() }.onFailure { schedulesError.value = store.errorText(it) } }
        // Each child is awaited before loading is turned off. The order of the awaits does not
        // matter because all three run at the same time.
        c.await(); p.await(); s.await()
    }
    // Loading ends even if some or all of the fetches failed.
    loading.value = false
}

/** En-tête : titre, client et site, statut. */
@Composable
internal fun ContractHeader(dto: MaintContractDetailDto) {
    // The reference is shown as a subtitle only when it differs from the title.
    Section(dto.title, dto.reference?.takeIf { it != dto.title }) {
        InfoLine(Icons.Filled.Build, dto.subtitle ?: "Contrat de maintenance", contractModeLabel(dto.contractMode), trailing = { KrmBadge(dto.status, domain = "maintenance_contract_status") })
    }
}

/**
 * Pairs each server action key with its button label. The buttons appear in this order.
 */
private val LIFECYCLE_ACTIONS = listOf(
    "activate" to "Activer", "suspend" to "Suspendre", "terminate" to "Résilier", "generate_schedules" to "Générer les passages",
)

/** Actions de cycle de vie servies par `can` ; chacune passe par une confirmation (motif pour la résiliation). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ContractLifecycleActions(
    dto: MaintContractDetailDto, repo: MaintenanceRepository, scope: CoroutineScope, uuid: String,
    detailState: MutableState<MaintContractDetailDto?>, context: Context, store: AuthStore,
    plansState: MutableState<List<PlanDto>?>, plansCanState: MutableState<Map<String, Boolean>?>,
    schedulesState: MutableState<List<InspectionScheduleDto>?>, confirmLifecycleState: MutableState<String?>,
    lifecycleBusyState: MutableState<Boolean>, errorState: MutableState<String?>, plansErrorState: MutableState<String?>,
    schedulesErrorState: MutableState<String?>, loadingState: MutableState<Boolean>, terminationReasonState: MutableState<String?>,
) {
    Section("Cycle de vie") {
        FlowRow(Modifier.padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only actions whose key is true in can are offered; a null can map shows no buttons.
            LIFECYCLE_ACTIONS.filter { dto.can?.get(it.first) == true }.forEach { (action, label) ->
                TextButton({ confirmLifecycleState.value = action }, enabled = !lifecycleBusyState.value) { Text(label) }
            }
        }
    }
    // The confirmation dialog is composed only while an action is pending.
    val action = confirmLifecycleState.value ?: return
    // An action key missing from the list uses the raw key as its label.
    val label = LIFECYCLE_ACTIONS.firstOrNull { it.first == action }?.second ?: action
    AlertDialog(
        onDismissRequest = { if (!lifecycleBusyState.value) { confirmLifecycleState.value = null; terminationReasonState.value = null } },
        title = { Text("$label le contrat ?") },
        text = {
            if (action == "terminate") {
                // Only termination asks for a reason. Other actions show the contract title
                // instead.
                OutlinedTextField(terminationReasonState.value.orEmpty(), { terminationReasonState.value = it }, label = { Text("Motif de résiliation") })
            } else Text(dto.title)
        },
        confirmButton = {
            TextButton({
                // Busy is set before the coroutine starts, so every lifecycle button and the
                // dialog buttons turn disabled at once.
                lifecycleBusyState.value = true
                scope.launch {
                    try {
                        // The reason is sent only for terminate and only when it is not blank; in
                        // every other case null is sent. The call returns the updated contract and
                        // an optional message.
                        val (updated, message) = repo.contractLifecycle(uuid, action, terminationReasonState.value?.takeIf { action == "terminate" && it.isNotBlank() })
                        detailState.value = updated
                        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                        // The dialog closes and the reason is cleared before the reload, so the
                        // reload runs with no dialog on screen.
                        confirmLifecycleState.value = null; terminationReasonState.value = null
                        // Générer les passages change les plans et les passages : on les relit.
                        contractDetailLoad(repo, errorState, plansErrorState, schedulesErrorState, uuid, detailState, store, plansState, plansCanState, schedulesState, loadingState)
                    } catch (e: Exception) {
                        errorState.value = store.errorText(e)
                        // On failure the dialog closes but the typed termination reason is kept,
                        // so it appears again the next time terminate is chosen.
                        confirmLifecycleState.value = null
                    }
                    // Busy is released after both the success and the failure paths.
                    lifecycleBusyState.value = false
                }
            }, enabled = !lifecycleBusyState.value) { Text(label) }
        },
        dismissButton = { TextButton({ confirmLifecycleState.value = null; terminationReasonState.value = null }, enabled = !lifecycleBusyState.value) { Text("Annuler") } },
    )
}

/** Informations : période, fréquence, visites, prochaine visite, description. */
@Composable
internal fun ContractInfoSection(dto: MaintContractDetailDto, primary: androidx.compose.ui.graphics.Color) {
    Section("Informations") {
        // The period line is left out when fmtPeriod returns null.
        fmtPeriod(dto.startDate, dto.endDate)?.let { InfoLine(Icons.Filled.Event, it, "Période", tint = primary) }
        InfoLine(
            Icons.Filled.Rule,
            listOfNotNull(dto.frequency?.let { frequencyLabel(it) }, dto.visitsPerYear?.let { "$it visite(s) / an" }).joinToString(" · ").ifBlank { "—" },
            listOfNotNull(dto.completedVisits, dto.totalVisits).takeIf { it.size == 2 }?.let { "${it[0]}/${it[1]} visite(s) réalisée(s)" },
            tint = primary,
        )
        // The ISO value is used first, and the plain value only when it is missing.
        fmtDate(dto.nextVisitAtIso ?: dto.nextVisitAt)?.let { InfoLine(Icons.Filled.Event, it, "Prochaine visite", tint = primary) }
        // The site line appears only for a non-blank site and shows the customer as its secondary
        // text.
        dto.customerSite?.takeIf { it.isNotBlank() }?.let { InfoLine(Icons.Filled.Place, it, dto.customer, tint = primary) }
        dto.description?.takeIf { it.isNotBlank() }?.let { InfoLine(Icons.Filled.Description, it, tint = primary) }
    }
}

/** Champs dynamiques du contrat, avec la fiche d'édition quand le serveur l'autorise. */
@Composable
internal fun ContractCustomFields(
    repo: MaintenanceRepository, uuid: String, fields: List<MaintCustomFieldDto>, detailState: MutableState<MaintContractDetailDto?>,
    context: Context, store: AuthStore, dto: MaintContractDetailDto, editCustomFieldsState: MutableState<Boolean>,
) {
    // A server edit flag always wins. The maintenance.manage capability is checked only when can
    // has no edit key.
    val canEdit = dto.can?.get("edit") ?: store.can("maintenance.manage")
    // Editing is offered only when at least one field is editable.
    MaintCustomFieldsSection(fields, canEdit && fields.any { MaintCustomFieldsLogic.editable(it) }) { editCustomFieldsState.value = true }
    if (editCustomFieldsState.value) {
        // A successful save replaces the contract detail, closes the sheet and shows the returned
        // message as a toast.
        MaintCustomFieldsSheet(repo, uuid, fields, { editCustomFieldsState.value = false }) { updated, message ->
            detailState.value = updated
            editCustomFieldsState.value = false
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Rapports du contrat, chargés à l'ouverture du bloc. */
@Composable
internal fun ContractReportSection(repo: MaintenanceRepository, uuid: String) {
    val store = LocalAuthStore.current
    // Keyed by uuid, so another contract starts with no reports and no error.
    var rapports by remember(uuid) { mutableStateOf<List<MaintRapportDto>?>(null) }
    var error by remember(uuid) { mutableStateOf<String?>(null) }
    // The fetch runs once for each repository and uuid pair.
    LaunchedEffect(repo, uuid) {
        try { rapports = repo.contractRapports(uuid) } catch (e: Exception) { error = store.errorText(e) }
    }
    // The count appears once the reports have loaded and stays empty while they load.
    Section("Rapports", rapports?.size?.toString()) {
        // An error takes priority over any list.
        when {
            error != null -> Text(error!!, Modifier.padding(14.dp), color = KrmTheme.danger, style = KrmTheme.captionFont)
            rapports == null -> Text("Chargement…", Modifier.padding(14.dp), color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
            rapports!!.isEmpty() -> Text("Aucun rapport.", Modifier.padding(14.dp), color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
            else -> rapports!!.forEach { r ->
                InfoLine(
                    Icons.Filled.Description, r.title ?: "Rapport",
                    listOfNotNull(fmtDate(r.dateRapport), r.author?.name, r.summary?.takeIf { it.isNotBlank() }).joinToString(" · ").ifBlank { null },
                )
            }
        }
    }
}

/** Groupes d'éléments sous contrat. */
@Composable
internal fun ContractElementGroups(groups: List<ElementGroupDto>) {
    // The count shows the number of groups.
    Section("Groupes d'éléments", groups.size.toString()) {
        groups.forEach { InfoLine(Icons.Filled.Category, it.name ?: "Groupe") }
    }
}

/** Points de contrôle du contrat. */
@Composable
internal fun ContractCheckpoints(checkpoints: List<CheckpointDto>) {
    Section("Points de contrôle", checkpoints.size.toString()) {
        // A blank meta value gives no secondary text.
        checkpoints.forEach { InfoLine(Icons.Filled.Rule, it.title, it.meta.ifBlank { null }) }
    }
}

/** Contacts du contrat. */
@Composable
internal fun ContractContacts(contacts: List<MaintContactDto>) {
    Section("Contacts", contacts.size.toString()) {
        contacts.forEach { c ->
            InfoLine(
                Icons.Filled.Person, c.displayName,
                listOfNotNull(c.role, c.email, c.mobile ?: c.phone, if (c.isPrimary == true) "principal" else null).joinToString(" · ").ifBlank { null },
            )
        }
    }
}

/** Droits d'onglet (`can`) des plans du contrat auquel appartiennent [plans]. */
internal suspend fun fetchPlanElementsCan(repo: MaintenanceRepository, plans: List<PlanDto>): Map<String, Boolean>? =
    plans.firstNotNullOfOrNull { it.contractUuid }?.let { repo.plans(it).can }
