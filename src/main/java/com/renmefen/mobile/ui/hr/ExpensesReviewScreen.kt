/*
 * Shows a paginated, searchable list of expense reports awaiting review and lets the user approve
 * or refuse each one in a dialog. The screen keeps every piece of list and dialog state in
 * remembered holders and hands them to `loadExpenseReviews` for fetching and to
 * `expensesReviewAct` for approve/refuse actions. A `LaunchedEffect` reloads page 1 whenever the
 * repository, the typed search or the facet query changes. `ListScaffold` then picks between a
 * loader, an error, an empty state or the list.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.*
import com.renmefen.mobile.ui.expenses.expenseFmtMoney
import com.renmefen.mobile.ui.expenses.ExpenseQuick
import com.renmefen.mobile.ui.expenses.expenseFmtDate
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.ui.theme.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ExpensesReviewScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = store.session
    // Rebuilt only when the session changes, and null when there is no session; both helpers
    // receive this nullable repository.
    val repo = remember(session) { store.session?.let { HrRepository(it) } }
    val snack = remember { SnackbarHostState() }
    val itemsState = remember { mutableStateOf<List<ExpenseReview>>(emptyList()) }
    // Starts filtered on status "pending"; since `lc.query` is a key of the effect below, changing
    // sort or status triggers a reload.
    val lc = rememberListControls(arrayOf(), initial = ListQuery(mapOf("status" to listOf("pending"))))
    val summaryState = remember { mutableStateOf<ExpenseReviewSummary?>(null) }
    val query = remember { mutableStateOf("") }
    // Page counter starting at 1; `hasMoreState` decides whether the "Charger plus" row is added
    // at the end of the list.
    val pageState = remember { mutableStateOf(1) }
    val hasMoreState = remember { mutableStateOf(false) }
    // Premier chargement distinct du « chargement supplémentaire » (pagination).
    val loadingState = remember { mutableStateOf(true) }
    val loadingMoreState = remember { mutableStateOf(false) }
    // « Tirer pour rafraîchir ».
    val refreshing = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the matching dialog for that report; both holders are handed to
    // `expensesReviewAct` along with the rest of the state.
    val approvingState = remember { mutableStateOf<ExpenseReview?>(null) }
    val rejectingState = remember { mutableStateOf<ExpenseReview?>(null) }
    val approveAmount = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    // Reset to false each time a dialog opens; while true, the approve dialog offers a shortcut to
    // the report's detail screen.
    val amountTooLow = remember { mutableStateOf(false) }
    // Droits de la liste (clé → autorisé), renseignés au chargement.
    val capsState = remember { mutableStateOf<Map<String, Boolean>?>(null) }

    // With the defaults it replaces the list with page 1; the "Charger plus" button calls it with
    // `append = true` instead.
    suspend fun load(targetPage: Int = 1, append: Boolean = false) = loadExpenseReviews(
        repo, lc, store, loadingMoreState, itemsState, loadingState, errorState, query, summaryState, capsState, pageState, hasMoreState, targetPage, append,
    )
    // Recharge aussi au changement de requête (tri/statut) ; la recherche saisie passe par `query` (debouncé).
    LaunchedEffect(repo, query.value, lc.query) {
        // The delay applies only to non-empty searches, so the first load and clearing the search
        // run at once; a key change cancels the running effect, so each keystroke restarts the
        // wait.
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }

    KrmScaffold(title = "Notes de frais \u00e0 valider",
        onBack = { nav.popBackStack() }, snackbarHostState = snack,
    ) { pad ->
        ListScaffold(loading = loadingState.value, error = errorState.value, empty = itemsState.value.isEmpty(),
            onRetry = { scope.launch { load() } }, modifier = Modifier.padding(pad),
            refreshing = refreshing.value, onRefresh = { scope.launch { refreshing.value = true; try { load() } finally { refreshing.value = false } } },
            supporting = capsState.value?.let { { KrmFacetBar(lc) } },
        ) {
            LazyColumn(contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fixed keys "__summary" and "__more" share the lazy key space with the report
                // ids, so they must never equal an id.
                summaryState.value?.let { s ->
                    item("__summary") {
                        KrmCard(containerColor = KrmTheme.soft(Color(0xFF6366F1))) {
                            // A null count is shown as 0, for example "0 note(s) à valider".
                            Text("${s.count ?: 0} note(s) à valider", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            Text("Total engagé : ${expenseFmtMoney(s.totalAmount)} · remboursable : ${expenseFmtMoney(s.totalSanctioned)}", fontSize = 12.sp, color = KrmTheme.Gray.textMuted)
                        }
                    }
                }
                items(itemsState.value, key = { it.id }) { r ->
                    KrmCard {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Falls back from title to reference to empty; with a null title,
                                // reference "R1" and no employee name, this reads "R1 · ".
                                Text("${r.title ?: r.reference ?: ""} · ${r.employeeName ?: ""}", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                // The date segment, with its separator, is added only when
                                // `expenseFmtDate` returns non-null.
                                Text("${expenseFmtMoney(r.totalAmount)} engagés · ${r.linesCount ?: 0} ligne(s)${expenseFmtDate(r.expenseDate)?.let { " · $it" } ?: ""}", fontSize = 12.sp, color = KrmTheme.Gray.textMuted)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Clears the reason, the dialog error and the too-low flag so
                                // nothing from a previous dialog carries over, and pre-fills the
                                // amount from the total (42.5 becomes "42.5", null becomes empty).
                                KrmButton("Approuver", onClick = { approvingState.value = r; approveAmount.value = r.totalAmount?.toString() ?: ""; reason.value = ""; dialogError.value = null; amountTooLow.value = false })
                                // Leaves `approveAmount` as it is, since the refuse dialog has no
                                // amount field.
                                KrmButton("Refuser", variant = KrmButtonVariant.Secondary, onClick = { rejectingState.value = r; reason.value = ""; dialogError.value = null; amountTooLow.value = false })
                                KrmButton("Voir", variant = KrmButtonVariant.Secondary, onClick = { nav.navigate("expenses/${r.id}") })
                            }
                        }
                    }
                }
                if (hasMoreState.value) item("__more") {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Disabled while a page is loading, so repeated taps cannot start
                        // overlapping appends.
                        TextButton(onClick = { scope.launch { load(append = true) } }, enabled = !loadingMoreState.value) { Text(if (loadingMoreState.value) "Chargement…" else "Charger plus") }
                    }
                }
            }
        }
    }

    // Outside taps and back presses are ignored while a request is busy, so the dialog stays open
    // until the action finishes.
    approvingState.value?.let { r ->
        AlertDialog(onDismissRequest = { if (!busy.value) approvingState.value = null },
            title = { Text("Approuver la note") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${r.title ?: r.reference ?: "Note"} \u2014 ${r.employeeName ?: ""} \u00b7 ${expenseFmtMoney(r.totalAmount)}", style = KrmTheme.bodyFont)
                // The text is kept raw and only parsed by `ExpenseQuick.parseAmount` when the user
                // confirms.
                KrmTextField("Montant approuv\u00e9 (\u20ac)", approveAmount.value, { approveAmount.value = it }, keyboardType = KeyboardType.Decimal)
                KrmTextField("Commentaire (facultatif)", reason.value, { reason.value = it }, singleLine = false, minLines = 2)
                dialogError.value?.let { KrmErrorBanner(it) }
                // Closes the dialog and clears the flag before navigating, so the dialog is not
                // still shown on return.
                if (amountTooLow.value) TextButton(onClick = { approvingState.value = null; amountTooLow.value = false; nav.navigate("expenses/${r.id}") }) { Text("Corriger les lignes") }
            } },
            confirmButton = { TextButton(onClick = {
                expensesReviewAct(repo, scope, store, busy, dialogError, amountTooLow, approvingState, rejectingState, snack, lc, loadingMoreState, itemsState, loadingState, errorState, query, summaryState, capsState, pageState, hasMoreState,
                    { it.approveExpense(r.id, ExpenseQuick.parseAmount(approveAmount.value), reason.value) }, "Note de frais approuvée")
            }, enabled = !busy.value) { Text("Approuver") } },
            dismissButton = { TextButton(onClick = { approvingState.value = null }, enabled = !busy.value) { Text("Annuler") } },
        )
    }
    // Reuses the shared `reason` holder as the mandatory refusal motive.
    rejectingState.value?.let { r ->
        AlertDialog(onDismissRequest = { if (!busy.value) rejectingState.value = null },
            title = { Text("Refuser la note") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${r.title ?: r.reference ?: "Note"} \u2014 ${r.employeeName ?: ""} \u00b7 ${expenseFmtMoney(r.totalAmount)}", style = KrmTheme.bodyFont)
                KrmTextField("Motif (obligatoire)", reason.value, { reason.value = it }, singleLine = false, minLines = 2)
                dialogError.value?.let { KrmErrorBanner(it) }
            } },
            confirmButton = { TextButton(onClick = {
                expensesReviewAct(repo, scope, store, busy, dialogError, amountTooLow, approvingState, rejectingState, snack, lc, loadingMoreState, itemsState, loadingState, errorState, query, summaryState, capsState, pageState, hasMoreState,
                    { it.rejectExpense(r.id, reason.value) }, "Note de frais refus\u00e9e")
            }, enabled = !busy.value && reason.value.isNotBlank()) { Text("Refuser") } },
            dismissButton = { TextButton(onClick = { rejectingState.value = null }, enabled = !busy.value) { Text("Annuler") } },
        )
    }
}

/** Liste rafraîchissable : filtres, puis chargement, erreur, vide ou contenu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ListScaffold(
    loading: Boolean,
    error: String?,
    empty: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    supporting: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier.fillMaxSize()) {
        supporting?.invoke()
        // The top banner appears only when items are still shown; with an empty list the error
        // takes the full-screen state below instead.
        if (error != null && !empty) KrmErrorBanner(error, Modifier.padding(horizontal = KrmTheme.spacing))
        // Every state sits inside the pull box, so pull-to-refresh also works on the empty and
        // error screens.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            when {
                // The loader shows only when there is nothing to display; with loading true and
                // items present, the existing content stays visible.
                loading && empty -> KrmLoading()
                // Offers a retry only in the empty case; with loading false, an error and no
                // items, this branch wins over the empty state.
                error != null && empty -> KrmErrorState(error, onRetry = onRetry)
                empty -> KrmEmptyState(Icons.Filled.ReceiptLong, "Aucune note", "Aucune note de frais à valider.")
                else -> content()
            }
        }
    }
}
