package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Product catalogue sheet: searches products for the affaire `uuid`; its body
 * (ChiffrageCatalogSheetContent) adds a tapped hit as a line and reports the result through
 * `onAdded`, or hands a long-pressed hit and its quantity to `onPlace`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChiffrageCatalogSheet(
    repo: AffaireRepository?,
    uuid: String,
    groups: List<ChiffrageGroup> = emptyList(),
    active: ChiffrageLine? = null,
    onDismiss: () -> Unit,
    onPlace: (ChiffrageProductHit, Double) -> Unit = { _, _ -> },
    onAdded: (AffaireChiffrage) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val placement = store.hasCapability("chiffrage.products.placement")
    // Groups with `frozen == true` cannot take new lines. A null `frozen` counts as open.
    val openGroups = remember(groups) { groups.filter { it.frozen != true } }
    // Keyed on `openGroups`, so a new group list resets the selection to the first open group, or
    // to null when none is open.
    val groupState = remember(openGroups) { mutableStateOf(openGroups.firstOrNull()?.index) }
    val qState = remember { mutableStateOf("") }
    val qtyState = remember { mutableStateOf("1") }
    val hitsState = remember { mutableStateOf<List<ChiffrageProductHit>>(emptyList()) }
    val searchingState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val q by qState
    var hits by hitsState
    var searching by searchingState
    var error by errorState
    // Keyed on `q`, so each keystroke cancels the running delay or request and starts over. Only a
    // query left unchanged for the debounce period reaches the repository.
    LaunchedEffect(q) {
        // Without a repository no search ever runs.
        val r = repo ?: return@LaunchedEffect
        // Under two trimmed characters the list is cleared without a request. This matches the
        // hint shown in the list area.
        if (q.trim().length < 2) {
            hits = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before querying the catalogue.
        delay(store.runtime.searchDebounce)
        searching = true
        error = null
        try {
            hits = r.chiffrageProducts(uuid, q.trim())
        } catch (e: CancellationException) {
            searching = false
            throw e
        } catch (e: Exception) {
            // A missing route gets its own message instead of the generic error text.
            error = if (e is ApiException && e.isRouteMissing) {
                "Le catalogue n'est pas encore disponible sur votre serveur KRM."
            } else {
                store.errorText(e)
            }
        }
        searching = false
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        // A long press hands the hit to the caller, which arms placement on the sheet below: this
        // sheet closes so the line can be tapped.
        with(ChiffrageCatalogSheetContent(
            onDismiss, placement, active, openGroups, errorState, groupState, qtyState, qState, searchingState,
            busyState, hitsState, { hit, n -> onPlace(hit, n); onDismiss() }, repo, scope, onAdded, uuid, store,
        )) { Content() }
    }
}
