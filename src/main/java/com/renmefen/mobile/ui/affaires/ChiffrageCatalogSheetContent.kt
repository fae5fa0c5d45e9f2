/*
 * Renders the body of the "add from catalogue" bottom sheet: a fixed header with a close button,
 * then a scrolling column with an error banner, an optional quote picker, a banner showing where
 * the addition lands, a quantity field, a search bar with a scan button, a progress bar and the
 * hit list. Every piece of input state lives in MutableState holders supplied by the caller, so
 * this class only reads and writes them. ChiffrageHitRows receives the same holders (hits, group,
 * quantity, busy, error), so what it changes shows up here on the next recomposition.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.KrmScanButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope

// Corps de la bottom sheet « Ajouter depuis le catalogue » (recherche produit, placement,
// ajout). Reçoit les holders mutables de l'état de saisie.
internal class ChiffrageCatalogSheetContent(
    private val onDismiss: () -> Unit,
    private val placement: Boolean,
    private val active: ChiffrageLine?,
    private val openGroups: List<ChiffrageGroup>,
    private val errorState: MutableState<String?>,
    private val groupState: MutableState<Int?>,
    private val qtyState: MutableState<String>,
    private val qState: MutableState<String>,
    private val searchingState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val hitsState: MutableState<List<ChiffrageProductHit>>,
    private val onPlace: (ChiffrageProductHit, Double) -> Unit,
    private val repo: AffaireRepository?,
    private val scope: CoroutineScope,
    private val onAdded: (AffaireChiffrage) -> Unit,
    private val uuid: String,
    private val store: AuthStore,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a column
     * scope, such as the sheet's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // The selected group index is read once per recomposition and compared with each chip
        // below; null means no quote is selected.
        val slotGroup = groupState.value
        // Keying remember on the holder keeps the same lambda across recompositions as long as the
        // caller passes the same holder; a new holder builds a new setter.
        val setSlot: (Int) -> Unit = remember(groupState) { { groupState.value = it } }
        val q = qState.value
        val setQ: (String) -> Unit = remember(qState) { { v -> qState.value = v } }
        val setError: (String) -> Unit = remember(errorState) { { v -> errorState.value = v } }
        // Navigation-bar and IME padding keep the header and fields above the system bar and the
        // on-screen keyboard.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 8.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Ajouter depuis le catalogue",
                    style = KrmTheme.font(17, FontWeight.Bold),
                    color = KrmTheme.Gray.g900,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss) {
                    Text("✕", color = KrmTheme.Gray.textMuted, style = KrmTheme.bodyFont)
                }
            }

            // The height cap combined with verticalScroll makes everything below the header scroll
            // once it passes 600dp, while the title row stays fixed.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any non-null message shows the banner, whichever path set it: the scanner, the
                // hit rows or the caller.
                errorState.value?.let { KrmErrorBanner(it) }

                // Quel devis reçoit l'article : activé seulement si plusieurs groupes.
                if (placement && active == null && openGroups.size > 1) {
                    // The picker also needs placement mode and no active line, so with zero or one
                    // open group groupState is never changed here.
                    Text("DEVIS", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted)
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (g in openGroups) {
                            // Example: number "D-12" and label null gives "D-12"; if both are
                            // null, or the joined text is only blank space, the chip falls back to
                            // "Devis 3" for index 2.
                            val label = listOfNotNull(g.number, g.label).joinToString(" · ").ifBlank { "Devis ${g.index + 1}" }
                            // A chip is selected when its index equals the stored slot, and
                            // tapping it writes that index back into groupState.
                            KrmChip(label, slotGroup == g.index, onClick = { setSlot(g.index) })
                        }
                    }
                }

                // Où l'ajout atterrit.
                Text(
                    ChiffrageTarget.headline(active),
                    style = KrmTheme.font(13, FontWeight.SemiBold),
                    color = krmPrimary,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(krmPrimary.copy(alpha = 0.10f))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
                Text(
                    "Touchez un article pour l'ajouter. Appui long : choisir l'emplacement dans le devis.",
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted,
                )

                // The quantity is kept as raw text; it is not parsed here, and the hit rows
                // receive the same holder.
                KrmTextField(
                    "Quantité", qtyState.value, { qtyState.value = it },
                    keyboardType = KeyboardType.Decimal,
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A scanned code goes through the same setter as typing, so it replaces the
                    // whole query.
                    KrmSearchBar(q, setQ, placeholder = "Référence ou nom du produit…", modifier = Modifier.weight(1f))
                    KrmScanButton(
                        onCode = setQ, onError = { setError(it) },
                        contentDescription = "Scanner une référence",
                    )
                }
                // A single bar covers both states, so the user cannot tell a running search from a
                // running addition.
                if (searchingState.value || busyState.value) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = krmPrimary)
                }

                // When hits exist, the list always takes priority over the "no product" message.
                if (hitsState.value.isNotEmpty()) {
                    KrmCard(padding = 0.dp) {
                        ChiffrageHitRows(
                            hitsState = hitsState, onPlace = onPlace,
                            repo = repo, active = active, placement = placement, groupState = groupState,
                            scope = scope, onAdded = onAdded, uuid = uuid, store = store,
                            busy = busyState, qty = qtyState, error = errorState,
                            fail = { s, e, ex -> e.value = s.errorText(ex) },
                        )
                    }
                } else if (q.trim().length >= 2 && !searchingState.value && errorState.value == null) {
                    // Shown only when the trimmed query is at least two characters long, no search
                    // is running and no error is set; for example, "a " trims to "a" and shows
                    // nothing.
                    Text("Aucun produit trouvé.", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
                }
            }
        }
    }
}
