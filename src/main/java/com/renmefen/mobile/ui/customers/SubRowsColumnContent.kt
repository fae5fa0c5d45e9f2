/*
 * Renders a customer tab's list of sub-records inside a Column: an empty-state message, the rows
 * with dividers between them, and then a loading indicator or a "load more" button. All list state
 * lives in MutableState holders passed in from outside, so this content recomposes whenever any of
 * them changes. Tapping a row navigates to its route when it has one. Tapping "load more" launches
 * loadSub on the given coroutine scope with reset = false, passing it the same state holders this
 * content reads.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Liste des lignes de la table des sous-enregistrements. */
internal class SubRowsColumnContent(
    private val subRowsState: MutableState<List<SubRow>>,
    private val subLoadingState: MutableState<Boolean>,
    private val subQueryState: MutableState<String>,
    private val subStatusState: MutableState<String>,
    private val navController: NavController,
    private val subHasMoreState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val tabState: MutableState<String>,
    private val repository: CustomerRepository,
    private val uuid: String,
    private val visibleIds: Set<String>,
    private val tabCanState: MutableState<Map<String, Map<String, Boolean>>>,
    private val forbiddenTabsState: MutableState<Set<String>>,
    private val tabs: List<Pair<String, String>>,
    private val store: AuthStore,
    private val subTotalState: MutableState<Int?>,
    private val subErrorState: MutableState<String?>,
    private val subPageState: MutableState<Int>,
    private val subStatusesState: MutableState<List<SubFacet>>,
    private val subSummaryState: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        // The empty message shows only when the list is empty and no fetch is running, so a first
        // load shows KrmLoading below instead of an empty-state text.
        if (subRowsState.value.isEmpty() && !subLoadingState.value) {
            // With blank search text and no status filter, the empty list means the customer has
            // nothing here; if any filter is set, the generic no-results text is shown instead.
            val txt = if (subQueryState.value.isBlank() &&
                subStatusState.value.isEmpty()) "Rien pour ce client." else "Aucun résultat."
            Text(txt, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont, modifier = Modifier.padding(14.dp))
        }
        val rows = subRowsState.value
        rows.forEachIndexed { idx, r ->
            SubRowView(r, onClick = {
                r.route?.let { navController.navigate(it) }
            })
            // Dividers go only between rows: with 3 rows, one follows index 0 and one follows
            // index 1, and none follows the last.
            if (idx < subRowsState.value.size - 1) KrmDivider(indent = 14.dp)
        }
        when {
            // Loading wins over has-more, so the load-more button is hidden while a fetch is in
            // progress.
            subLoadingState.value -> KrmLoading()
            subHasMoreState.value -> {
                KrmDivider()
                Box(Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
                    // Compteur « chargé sur le total » quand le backend a fourni total.
                    val tot = subTotalState.value
                    // For example, 20 loaded rows with a total of 57 gives "Charger plus (20/57)",
                    // and a null total gives plain "Charger plus".
                    val countText = if (tot != null) " (" + subRowsState.value.size + "/" + tot + ")" else ""
                    KrmSecondaryButton("Charger plus$countText", onClick = {
                        coroutineScope.launch {
                            // The call runs inside coroutineScope.launch, so the click handler
                            // returns at once.
                            loadSub(tabs, store, tabState, subLoadingState, subErrorState, subPageState,
                                repository, uuid, subQueryState, subStatusState, visibleIds, subRowsState,
                                subStatusesState, subHasMoreState, subTotalState, subSummaryState,
                                tabCanState, forbiddenTabsState, reset = false)
                        }
                    })
                }
            }
        }
    }
}
