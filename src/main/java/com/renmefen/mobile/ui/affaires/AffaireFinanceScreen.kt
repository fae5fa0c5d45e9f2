/*
 * Builds the affaire finance screen and owns all of its state. Every list, error, busy flag and
 * open dialog is a remembered MutableState created here and handed to both the content list and
 * AffaireFinanceDialogs, which read and write the same instances. load fills the blocks on first
 * composition for a uuid, on pull-to-refresh, and after each write. Permission flags are
 * recomputed on every recomposition from the store, the memo for this uuid, and the can maps
 * returned with the schedules and amendments.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.launch

/**
 * Charge l'échéancier, les avenants et, selon les modules, la facturation et la sous-traitance.
 * Chaque bloc garde sa propre erreur.
 */
internal suspend fun load(
    repo: AffaireFieldRepository, uuid: String, store: AuthStore, billingOn: Boolean, subsOn: Boolean,
    schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>,
    amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    billing: MutableState<ABilling?>, subcontracts: MutableState<ASubcontracts?>,
) {
    // The blocks load one after another. A schedules or amendments failure sets only that block's
    // error and keeps its previous values.
    try {
        val s = repo.schedules(uuid)
        // A null list becomes an empty list, so after any successful load schedules is non-null. A
        // null can map likewise becomes an empty map.
        schedules.value = s.schedules.orEmpty()
        schedulesCan.value = s.can ?: emptyMap()
        schedulesError.value = null
    } catch (e: Exception) {
        schedulesError.value = store.errorText(e)
    }
    try {
        amendments.value = repo.amendments(uuid)
        amendmentsError.value = null
    } catch (e: Exception) {
        amendmentsError.value = store.errorText(e)
    }
    // Billing and subcontract failures are dropped silently and the old value is kept. When a
    // module is off, no request is made and its state is left untouched.
    if (billingOn) runCatching { repo.billing(uuid) }.onSuccess { billing.value = it }
    if (subsOn) runCatching { repo.subcontracts(uuid) }.onSuccess { subcontracts.value = it }
}

/** Échéancier, avenants, facturation et sous-traitance d'une affaire. */
@Composable
fun AffaireFinanceScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session the screen renders nothing, and the return comes before any remember call.
    val session = store.session ?: return
    // The repository is recreated only when the session changes.
    val repo = remember(session) { AffaireFieldRepository(session) }
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val lastInvoice = remember { mutableStateOf<AInvoiceResult?>(null) }
    val billing = remember { mutableStateOf<ABilling?>(null) }
    val schedules = remember { mutableStateOf<List<Schedule>?>(null) }
    val addingSchedule = remember { mutableStateOf(false) }
    val schedulesError = remember { mutableStateOf<String?>(null) }
    val confirmInvoice = remember { mutableStateOf<Schedule?>(null) }
    val confirmPaid = remember { mutableStateOf<Schedule?>(null) }
    val confirmDeleteSchedule = remember { mutableStateOf<Schedule?>(null) }
    val subcontracts = remember { mutableStateOf<ASubcontracts?>(null) }
    val amendments = remember { mutableStateOf<Amendments?>(null) }
    val addingAmendment = remember { mutableStateOf(false) }
    val amendmentsError = remember { mutableStateOf<String?>(null) }
    val schedulesCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val confirmDeleteAmendment = remember { mutableStateOf<Amendment?>(null) }

    val memo = AffaireCanMemo.get(uuid)
    // Either permission grants write access.
    val canWrite = store.can("affaires.update") || store.can("affaires.manage")
    // Billing needs both the documents module and the billing capability.
    val billingOn = store.hasModule("documents") && affaireDetailScreenCap(store, "affaires.billing")
    val subsOn = affaireDetailScreenCap(store, "affaires.subcontracts")
    // Combines the server's schedules can map under the key invoice with a default built from this
    // uuid's memo and canWrite, as resolved by CanRule.
    val canInvoice = CanRule.resolve(schedulesCan.value, "invoice", CanRule.resolve(memo?.invoice, canWrite))
    val schedulesWrite = affaireDetailScreenCap(store, "affaires.schedules") && canWrite
    // Uses the create key of the schedules can map, with schedulesWrite as its default.
    val scheduleAdd = CanRule.resolve(schedulesCan.value, "create", schedulesWrite)
    // Before amendments have loaded, the can map is null and CanRule receives null.
    val amendmentAdd = affaireDetailScreenCap(store, "affaires.amendments") && CanRule.resolve(amendments.value?.can, "create", canWrite)

    // Keyed on uuid only. It runs once per uuid, with the billingOn and subsOn values from that
    // composition, and does not rerun when permissions change.
    LaunchedEffect(uuid) {
        load(repo, uuid, store, billingOn, subsOn, schedules, schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts)
    }

    KrmScaffold(title = "Échéancier et avenants", onBack = { nav.popBackStack() }) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Only this reload runs with ApiCacheBypass in its coroutine context; the
                    // initial load and the reloads after writes do not.
                    refreshing.value = true
                    load(repo, uuid, store, billingOn, subsOn, schedules, schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts)
                    // load handles its block errors itself, so the indicator also clears after a
                    // failed request.
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // AffaireFinanceContent returns a content lambda, which is invoked with the refresh
            // box's scope.
            AffaireFinanceContent(
                store.hasModule("documents"), nav, scheduleAdd, billingOn, canInvoice, schedulesWrite, amendmentAdd,
                canWrite, repo, scope, uuid, store, subsOn, error, banner, busy, lastInvoice, billing, schedules,
                addingSchedule, schedulesError, confirmInvoice, confirmPaid, confirmDeleteSchedule, subcontracts,
                amendments, addingAmendment, amendmentsError, schedulesCan, confirmDeleteAmendment,
            )(this)
        }
    }
    // Composed after the scaffold so its sheets and dialogs are layered over it. It shares the
    // same state instances as the list.
    AffaireFinanceDialogs(
        repo, scope, uuid, store, billingOn, subsOn, busy, error, banner, lastInvoice, billing, schedules, schedulesCan,
        schedulesError, addingSchedule, confirmInvoice, confirmPaid, confirmDeleteSchedule, subcontracts, amendments,
        amendmentsError, addingAmendment, confirmDeleteAmendment,
    )
}
