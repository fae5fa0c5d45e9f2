/*
 * Lists an affaire's receptions (PV) and their reserves, and runs every write on them.
 * AffaireReceptionsScreen owns all state as MutableState holders and hands them to the top-level
 * helpers. loadAffaireReceptions fills list and listCan, refreshAffaireReceptions wraps it with
 * the pull indicator, and runReceptionAction performs a write, reloads and then shows a banner.
 * Each dialog or sheet opens when its nullable holder (confirmSign, reserveFor, lifting and
 * others) receives a value and closes when it is reset to null. Rights combine the server's can
 * map, a per-affaire memo and the user's global permissions.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.ged.GedViewerDialog
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Charge les réceptions de l'affaire et leurs droits. */
internal suspend fun loadAffaireReceptions(
    repo: AffaireFieldRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    list: MutableState<List<Reception>?>, listCan: MutableState<Map<String, Boolean>>, loading: MutableState<Boolean>,
) {
    // loading returns to false after success and after a caught failure alike; on failure the
    // previous list and listCan are kept and only error is set.
    loading.value = true
    try {
        val r = repo.receptions(uuid)
        // A missing receptions array becomes an empty list, so after any successful load list is
        // non-null; null means no load has succeeded yet.
        list.value = r.receptions.orEmpty()
        listCan.value = r.can ?: emptyMap()
        // error is cleared only here, on success, so a failure message stays visible until the
        // next good load.
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Pull-to-refresh des réceptions. */
internal suspend fun refreshAffaireReceptions(
    refreshing: MutableState<Boolean>, repo: AffaireFieldRepository, uuid: String, store: AuthStore,
    error: MutableState<String?>, list: MutableState<List<Reception>?>, listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>,
) {
    // loading is also toggled inside the load, so both flags are true while a pull is in progress.
    refreshing.value = true
    loadAffaireReceptions(repo, uuid, store, error, list, listCan, loading)
    refreshing.value = false
}

/** Écriture sur une réception, puis rechargement et bandeau. */
internal fun runReceptionAction(
    scope: CoroutineScope, repo: AffaireFieldRepository, uuid: String, store: AuthStore, busy: MutableState<Boolean>,
    error: MutableState<String?>, banner: MutableState<String?>, list: MutableState<List<Reception>?>,
    listCan: MutableState<Map<String, Boolean>>, loading: MutableState<Boolean>, done: String,
    block: suspend (AffaireFieldRepository) -> Unit,
) {
    // Returns at once; the work runs in the caller's scope. If block throws, there is no reload
    // and no banner. If block succeeds but the reload fails, the reload sets error itself without
    // throwing, so the done banner is still shown.
    scope.launch {
        busy.value = true; error.value = null; banner.value = null
        try {
            block(repo)
            loadAffaireReceptions(repo, uuid, store, error, list, listCan, loading)
            // The banner is set after the reload so the message appears together with the
            // refreshed list.
            banner.value = done
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // busy is reset on both paths, so the action buttons come back after a failure too.
        busy.value = false
    }
}

/** Réceptions (PV) et réserves d'une affaire. */
@Composable
fun AffaireReceptionsScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session nothing is composed and no load is started.
    val session = store.session ?: return
    // Both repositories are rebuilt when the session object changes, but the load effect below is
    // keyed only on uuid.
    val repo = remember(session) { AffaireFieldRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf<List<Reception>?>(null) }
    val loading = remember { mutableStateOf(true) }
    val listCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val confirmDeleteReserve = remember { mutableStateOf<Pair<Reception, Reserve>?>(null) }
    val lifting = remember { mutableStateOf<Pair<Reception, Reserve>?>(null) }
    val reserveFor = remember { mutableStateOf<Reception?>(null) }
    val confirmSign = remember { mutableStateOf<Reception?>(null) }
    val confirmDeleteReception = remember { mutableStateOf<Reception?>(null) }
    val adding = remember { mutableStateOf(false) }
    val memo = AffaireCanMemo.get(uuid)
    // Holding either affaires.update or affaires.manage counts as write access for every fallback
    // below.
    val canWrite = store.can("affaires.update") || store.can("affaires.manage")
    // Each right nests two CanRule.resolve calls: the inner one takes the memo value and canWrite,
    // and its result is passed as the last argument of the outer one, which also takes listCan and
    // the right's key.
    val canCreate = CanRule.resolve(listCan.value, "create", CanRule.resolve(memo?.receptionsCreate, canWrite))

    // Loads on first composition and again only if uuid changes.
    LaunchedEffect(uuid) { loadAffaireReceptions(repo, uuid, store, error, list, listCan, loading) }

    // ReceptionsRefreshContent takes its rights positionally after gedRepo, in the order lift,
    // delete_reserve, add_reserve, sign, delete; swapping two arguments would silently mix up
    // which action each right guards.
    KrmScaffold(title = "Réceptions et réserves", onBack = { nav.popBackStack() }, actions = {
        if (canCreate) TextButton(onClick = { adding.value = true }) { Text("Nouveau PV") }
    }) { padding ->
        ReceptionsRefreshContent(
            scope, repo, uuid, store, refreshing, error, banner, busy, list, loading, listCan, canCreate,
            CanRule.resolve(listCan.value, "lift", CanRule.resolve(memo?.reservesLift, canWrite)), gedRepo,
            CanRule.resolve(listCan.value, "delete_reserve", CanRule.resolve(memo?.reservesDelete, canWrite)),
            CanRule.resolve(listCan.value, "add_reserve", CanRule.resolve(memo?.reservesCreate, canWrite)),
            CanRule.resolve(listCan.value, "sign", CanRule.resolve(memo?.receptionsSign, canWrite)),
            CanRule.resolve(listCan.value, "delete", CanRule.resolve(memo?.receptionsDelete, canWrite)),
            viewing, confirmDeleteReserve, lifting, reserveFor, confirmSign, confirmDeleteReception,
        )(padding)
    }

    // These holders are remembered inside the if, so they are dropped when the sheet closes and
    // each new PV starts as "provisional" with no date and empty text.
    if (adding.value) {
        val type = remember { mutableStateOf("provisional") }
        val date = remember { mutableStateOf<String?>(null) }
        val picking = remember { mutableStateOf(false) }
        val attendees = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }
        KrmModalBottomSheet(onDismissRequest = { adding.value = false }) {
            // The sheet closes before the write is launched; the outcome shows later through
            // banner or error.
            ReceptionAddSheetContent(type, date, picking, attendees, notes) { t, d, a, n ->
                adding.value = false
                runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, "Réception créée.") {
                    it.addReception(uuid, t, d, a, n)
                }
            }
        }
        // The picker stacks over the sheet; the chosen value, null included, replaces date and the
        // picker closes.
        if (picking.value) {
            KrmDatePickerDialog(initial = date.value, onDismiss = { picking.value = false }) { date.value = it; picking.value = false }
        }
    }
    // rec is captured before the holder is cleared, so the launched signature still knows which
    // reception to sign.
    confirmSign.value?.let { rec ->
        AlertDialog(
            onDismissRequest = { confirmSign.value = null },
            title = { Text("Signer le PV") },
            text = { Text("Le procès-verbal de réception sera signé.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmSign.value = null
                    runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, "PV signé.") { it.signReception(uuid, rec.id) }
                }) { Text("Signer") }
            },
            dismissButton = { TextButton(onClick = { confirmSign.value = null }) { Text("Annuler") } },
        )
    }
    // The dialog text warns that the reception's reserves are removed with it; the app sends a
    // single deleteReception call.
    confirmDeleteReception.value?.let { rec ->
        AlertDialog(
            onDismissRequest = { confirmDeleteReception.value = null },
            title = { Text("Supprimer la réception") },
            text = { Text("La réception et ses réserves seront supprimées.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteReception.value = null
                    runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, "Réception supprimée.") { it.deleteReception(uuid, rec.id) }
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteReception.value = null }) { Text("Annuler") } },
        )
    }
    // The pair carries both ids, since deleting a reserve needs its reception id too; a null label
    // falls back to a generic message.
    confirmDeleteReserve.value?.let { (rec, res) ->
        AlertDialog(
            onDismissRequest = { confirmDeleteReserve.value = null },
            title = { Text("Supprimer la réserve") },
            text = { Text(res.label ?: "Cette réserve sera supprimée.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteReserve.value = null
                    runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, "Réserve supprimée.") { it.deleteReserve(uuid, rec.id, res.id) }
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteReserve.value = null }) { Text("Annuler") } },
        )
    }
    // Holders live inside the let, so every opening for a reception starts blank with severity
    // "minor" and no photo.
    reserveFor.value?.let { rec ->
        val label = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        val severity = remember { mutableStateOf("minor") }
        val due = remember { mutableStateOf("") }
        val picking = remember { mutableStateOf(false) }
        val photo = remember { mutableStateOf<PickedFile?>(null) }
        KrmModalBottomSheet(onDismissRequest = { reserveFor.value = null }) {
            // Whether the ged module is enabled is passed to the sheet. The callback closes the
            // sheet, then hands every field and the optional photo to addReserveAction for the
            // chosen reception.
            with(ReserveAddSheetContent(store.hasModule("ged"), { l, d, sev, eta, p ->
                reserveFor.value = null
                runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, "Réserve ajoutée.") {
                    addReserveAction(it, uuid, rec, l, d, sev, eta, p)
                }
            }, label, description, severity, due, picking, photo)) { Content() }
        }
        if (picking.value) {
            // Unlike the PV date, a null pick is stored here as an empty string, because due holds
            // a non-null String.
            KrmDatePickerDialog(initial = due.value, onDismiss = { picking.value = false }) { due.value = it.orEmpty(); picking.value = false }
        }
    }
    // The note restarts empty on each opening; the lift button receives lifting so that it can
    // close this dialog itself.
    lifting.value?.let { (rec, res) ->
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { lifting.value = null },
            title = { Text("Lever la réserve") },
            text = { AffaireReceptionsNoteField(res, note) },
            confirmButton = {
                AffaireReceptionsLiftButton(repo, scope, uuid, store, rec, res, note, lifting, busy, error, banner, list, listCan, loading)
            },
            dismissButton = { AffaireReceptionsCancelLiftButton(lifting) },
        )
    }
    // Any preview that sets viewing opens the document viewer; dismissing it clears the holder.
    viewing.value?.let { f -> GedViewerDialog(f, onDismiss = { viewing.value = null }) }
}
