/*
 * Renders each product search hit as a clickable row and turns a tap or long press into adding or
 * placing that product with the quantity typed in a shared field. Both gestures parse the quantity
 * the same way. The add path runs the repository call in the given coroutine scope, sets the
 * shared busy and error states around it, and reports the result through onAdded. A divider
 * separates rows, with none after the last.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ChiffrageHitRows(
    hitsState: MutableState<List<ChiffrageProductHit>>,
    onPlace: (ChiffrageProductHit, Double) -> Unit,
    repo: AffaireRepository?,
    active: ChiffrageLine?,
    placement: Boolean,
    groupState: MutableState<Int?>,
    scope: CoroutineScope,
    onAdded: (AffaireChiffrage) -> Unit,
    uuid: String,
    store: AuthStore,
    busy: MutableState<Boolean>,
    qty: MutableState<String>,
    error: MutableState<String?>,
    fail: (AuthStore, MutableState<String?>, Exception) -> Unit,
) {
    // The index is used only to skip the divider after the last row.
    hitsState.value.forEachIndexed { i, hit ->
        val enabled = !busy.value
        // Rebuilt only when onPlace or the hit changes; qty and error are read through their
        // states at click time.
        val onPlaceClick = remember(onPlace, hit) {
            {
                // A comma is accepted as the decimal separator: " 2,5 " becomes "2.5" and parses
                // to 2.5, while "abc" gives null.
                val n = qty.value.replace(',', '.').trim().toDoubleOrNull()
                // Zero and negative quantities get the same message as unreadable text, and no
                // callback runs.
                if (n == null || n <= 0) {
                    error.value = "Quantité illisible."
                } else {
                    onPlace(hit, n)
                }
            }
        }
        val onAddClick = remember(repo, active, placement, groupState, scope, onAdded, uuid, hit, store) {
            {
                // With no repository a tap does nothing, not even quantity checking.
                if (repo != null) {
                    val n = qty.value.replace(',', '.').trim().toDoubleOrNull()
                    if (n == null || n <= 0) {
                        error.value = "Quantité illisible."
                    } else {
                        // The target comes from the active line, plus the group in groupState only
                        // when placement mode is on; otherwise the group is null.
                        val plan = ChiffrageTarget.plan(
                            active,
                            if (placement) groupState.value else null
                        )
                        // Busy and error change only once the coroutine runs; clearing error first
                        // stops an earlier message from lingering.
                        scope.launch {
                            busy.value = true
                            error.value = null
                            try {
                                val added = repo.addChiffrageProduct(uuid, hit.id, n, plan)
                                onAdded(added)
                            } catch (e: Exception) {
                                // Any Exception from the request or from onAdded goes to fail with
                                // the store and the error state.
                                fail(store, error, e)
                            }
                            // Reached after both success and caught failure, so busy is released
                            // either way.
                            busy.value = false
                        }
                    }
                }
            }
        }
        // Tap adds the product to the chiffrage; long press places it instead.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = enabled,
                    onClick = onAddClick,
                    onLongClick = onPlaceClick,
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title falls back from name to SKU to a fixed label only when they are null; a
            // blank name is still shown.
            Text(
                text = hit.name ?: hit.sku ?: "Produit",
                style = KrmTheme.font(14, FontWeight.Medium),
                color = KrmTheme.Gray.g900,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only present parts are kept: SKU "A12", a price and pose "1h" give "A12 · formatted
            // price HT · pose 1h". Blank SKU or install time is dropped, and with no parts the
            // line is empty.
            val sub = buildList {
                hit.sku?.takeIf { it.isNotBlank() }?.let { add(it) }
                hit.sellPrice?.let { add(docFmtMoney(it, "EUR") + " HT") }
                hit.installTimeHuman?.takeIf { it.isNotBlank() }?.let { add("pose $it") }
            }
            Text(
                text = sub.joinToString(" · "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1,
            )
        }
        if (i < hitsState.value.lastIndex) KrmDivider(Modifier, 12.dp)
    }
}
