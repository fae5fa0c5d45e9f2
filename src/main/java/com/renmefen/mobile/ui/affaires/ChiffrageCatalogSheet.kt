package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.documents.docFmtMoney
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Product catalogue sheet: searches products for the affaire `uuid` and either hands the chosen
 * hit and quantity to `onPlace` or adds it as a line to an open group and reports the result
 * through `onAdded`.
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
    var selectedGroup by remember(openGroups) { mutableStateOf(openGroups.firstOrNull()?.index) }
    var q by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("1") }
    var hits by remember { mutableStateOf<List<ChiffrageProductHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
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
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Catalogue produits", color = KrmTheme.Gray.g900, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            if (placement) {
                ChiffragePlacementToggle(openGroups, selectedGroup) { selectedGroup = it }
            }
            if (error != null) Text(error!!, color = KrmTheme.Orange.o500, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = q,
                    onValueChange = { q = it },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.MenuBook, null, tint = KrmTheme.Gray.textMuted, modifier = Modifier.size(18.dp)) },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = qty,
                    onValueChange = { qty = it },
                    singleLine = true,
                    label = { Text("Qté") },
                    modifier = Modifier.width(90.dp),
                )
            }
            Box(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // `searching` is checked first, so the spinner replaces the hint and any stale
                // results while a request runs.
                when {
                    searching -> Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
                    }
                    q.trim().length < 2 -> Text(
                        "Choisir un groupe puis taper au moins 2 caractères.",
                        color = KrmTheme.Gray.textMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 18.dp),
                    )
                    hits.isEmpty() -> Text("Aucun produit.", color = KrmTheme.Gray.textMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 18.dp))
                    else -> LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 18.dp)) {
                        items(hits, key = { it.id }) { hit ->
                            if (placement) ChiffragePlaceRow(hit, selectedGroup != null && !busy) {
                                // Accepts a comma decimal, so "2,5" becomes 2.5. Empty or
                                // unparsable input falls back to 1.0.
                                onPlace(hit, qty.replace(',', '.').toDoubleOrNull() ?: 1.0)
                                onDismiss()
                            } else ChiffrageRow(hit, busy) {
                                // The click-time group is captured so the launched request keeps
                                // that index even if the selection changes.
                                val groupIndex = selectedGroup
                                if (groupIndex == null) {
                                    error = "Ajoutez ou choisissez un groupe avant d'ajouter une ligne."
                                    return@ChiffrageRow
                                }
                                val quantity = qty.replace(',', '.').toDoubleOrNull() ?: 1.0
                                // Blocks further adds until this request ends. `finally` clears it
                                // on success and on failure.
                                busy = true
                                error = null
                                scope.launch {
                                    try {
                                        onAdded(repo!!.addChiffrageProduct(uuid, hit.id, quantity, groupIndex = groupIndex))
                                        // The sheet closes only after a successful add. On failure
                                        // it stays open and shows the error.
                                        onDismiss()
                                    } catch (e: Exception) {
                                        error = store.errorText(e)
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Choix du devis qui reçoit l'article : une puce par groupe ouvert. */
@Composable
private fun ChiffragePlacementToggle(groups: List<ChiffrageGroup>, selected: Int?, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (g in groups) {
            val label = listOfNotNull(g.number, g.label).joinToString(" · ").ifBlank { "Devis ${g.index + 1}" }
            KrmChip(label, selected == g.index, onClick = { onSelect(g.index) })
        }
    }
}

/** Un produit trouvé : nom, puis référence et prix de vente HT. Inactif pendant un ajout. */
@Composable
private fun ChiffrageRow(hit: ChiffrageProductHit, busy: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = onClick).padding(vertical = 10.dp)) {
        Text(hit.name ?: hit.sku ?: "Produit", color = KrmTheme.Gray.g900, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2)
        val sub = listOfNotNull(hit.sku?.takeIf { it.isNotBlank() }, hit.sellPrice?.let { docFmtMoney(it, "EUR") + " HT" })
        if (sub.isNotEmpty()) Text(sub.joinToString(" · "), color = KrmTheme.Gray.textMuted, fontSize = 12.sp, maxLines = 1)
    }
}

/** Même ligne en mode placement : le clic confie l'article à l'appelant. */
@Composable
private fun ChiffragePlaceRow(hit: ChiffrageProductHit, enabled: Boolean, onClick: () -> Unit) =
    ChiffrageRow(hit, !enabled, onClick)
