/*
 * Draws the body of the chiffrage screen: an optional banner while a product is armed for
 * placement, then a lazy list with an error banner, totals, per-nature statistics and the lines
 * grouped into sections. All screen state lives in MutableState holders passed in by the owner, so
 * reading them here recomposes the content and writing them is how taps, collapses and dialogs are
 * reported back. Line taps go to product placement, line selection or the detail dialog depending
 * on whether a product is armed and on isAo. Swiping a line launches a repository patch whose
 * result replaces data.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.documents.DocDetail
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to the owner's state and services; the class keeps no state of its own, so
 * a new instance built with the same holders draws the same screen.
 */
internal class AffaireChiffrageScreenContent(
    private val data: androidx.compose.runtime.MutableState<AffaireChiffrage?>,
    private val editable: Boolean,
    private val isAo: Boolean,
    private val isDoc: Boolean,
    private val docTotals: androidx.compose.runtime.MutableState<DocDetail?>,
    private val primary: Color,
    private val activeId: androidx.compose.runtime.MutableState<Long?>,
    private val collapsed: androidx.compose.runtime.MutableState<Set<Long>>,
    private val scope: CoroutineScope,
    private val repo: AffaireRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val placing: androidx.compose.runtime.MutableState<Pair<ChiffrageProductHit, Double>?>,
    private val placeBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val detailLine: androidx.compose.runtime.MutableState<ChiffrageLine?>,
    private val dialogError: androidx.compose.runtime.MutableState<String?>,
    private val addingToGroup: androidx.compose.runtime.MutableState<Int?>,
    private val sectionGroup: androidx.compose.runtime.MutableState<Int?>,
    private val commentGroup: androidx.compose.runtime.MutableState<Int?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The armed pair is the product hit plus a quantity; only the hit's name or sku is
            // shown here.
            val armed = placing.value
            if (armed != null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(primary.copy(alpha = 0.12f))
                        .padding(horizontal = KrmTheme.spacing, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back from name to sku, then to a generic label, so the prompt never
                    // shows "null".
                    val name = armed.first.name ?: armed.first.sku ?: "l'article"
                    Text("Touchez où poser « $name »", modifier = Modifier.weight(1f),
                        style = KrmTheme.font(13, FontWeight.SemiBold), color = primary,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Disabled while a placement request is running, so the armed product cannot
                    // be cleared halfway through.
                    TextButton(
                        onClick = { placing.value = null },
                        enabled = !placeBusy.value,
                    ) { Text("Annuler") }
                }
            }
            // weight(1f) gives the list whatever height the placement banner leaves.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                error.value?.let { msg -> item { ErrorBanner(msg) } }
                val d = data.value
                if (d != null) {
                    if (!editable) item { ReadOnlyBanner(isAo, isDoc) }
                    // Document screens show totals from docTotals, which may still be null; other
                    // screens compute totals from the chiffrage itself.
                    if (isDoc) item { DocTotalsRow(docTotals.value) } else item { LineTotalsRow(d, primary) }
                    d.statistics?.byNature?.takeIf { it.isNotEmpty() }?.let { nat ->
                        item { NatureRows(nat) }
                    }
                    // A line with a null groupIndex counts as group 0. With groups {1, 2} and
                    // lines in groups 1, null and 5, the null and 5 lines are orphans and form one
                    // synthetic group with index 0 (taken from the first orphan), a count of 2,
                    // and cost and sell sums where missing totals count as 0.
                    val lines = d.lines.orEmpty()
                    val groups = d.effectiveGroups
                    val placed = groups.map { it.index }.toSet()
                    val orphans = lines.filter { (it.groupIndex ?: 0) !in placed }
                    // Lines whose group is unknown are gathered in one extra "Chiffrage" group.
                    val sections = if (orphans.isEmpty()) groups else groups +
                        ChiffrageGroup(
                            orphans.first().groupIndex ?: 0,
                            "Chiffrage",
                            null,
                            false,
                            orphans.size,
                            orphans.sumOf { it.totalCost ?: 0.0 },
                            orphans.sumOf { it.totalSell ?: 0.0 },
                            null,
                        )
                    // With no lines, only the empty hint shows and no group header is drawn, even
                    // if groups exist.
                    if (lines.isEmpty()) {
                        item {
                            Text(
                                "Aucune ligne de chiffrage. Importez un fichier ou utilisez « Ajouter… » sur un article du catalogue.",
                                style = KrmTheme.font(13), color = KrmTheme.Gray.textMuted,
                            )
                        }
                    } else sections.forEach { group ->
                        val rows = if (group.index in placed) lines.filter { (it.groupIndex ?: 0) == group.index } else orphans
                        // Groups with no lines of their own are left out of the list.
                        if (rows.isNotEmpty()) {
                            // The synthetic group's index is never in placed, so its key ends in
                            // false, while real groups end in true. Its rows are all orphans, even
                            // when they come from different indices.
                            item(key = "g${group.index}-${group.index in placed}") {
                                // A null callback turns that action off. When not editable, only
                                // Justify and collapse stay available, and Justify only outside
                                // AO. Collapsing toggles membership: add returns false when the
                                // index is already present, so it is removed instead. A new set is
                                // assigned so the state change is seen.
                                GroupSection(isAo, group, rows, primary, editable,
                                    onOpen = { line -> if (placing.value != null) {
                                        // Un article armé se pose sur la ligne touchée.
                                        if (ChiffrageTarget.canTarget(line, group.frozen == true)) placeChiffrageProduct(
                                            scope, repo, uuid, store, data, placing, placeBusy, error, line)
                                    } else if (!isAo) activeId.value = line.id
                                        else { detailLine.value = line; dialogError.value = null } },
                                    onCollapse = { i -> collapsed.value = collapsed.value.toMutableSet().apply { if (!add(i)) remove(i) } },
                                    onAdd = if (!editable) null else ({ i -> addingToGroup.value = i }),
                                    onJustify = if (editable || isAo) null else ({ line ->
                                        detailLine.value = line; dialogError.value = null }),
                                    onEditSection = if (!editable || isAo) null else ({ i -> sectionGroup.value = i }),
                                    onEditComment = if (!editable || isAo) null else ({ i ->
                                        commentGroup.value = i }),
                                    onSwipeHide = if (!editable) null else ({ line ->
                                        scope.launch {
                                            // The patch only flags the line as hide_qty and
                                            // changes no other field.
                                            val p = mapOf<String, Any?>("hide_qty" to true)
                                            // A refused or failed patch shows its reason.
                                            val next: AffaireChiffrage? = try {
                                                // On success the repository returns the updated
                                                // chiffrage. An exception is turned into text for
                                                // the error banner and yields null.
                                                repo.updateChiffrageLine(uuid, line.id, p)
                                            } catch (e: Exception) { error.value = store.errorText(e); null }
                                            // A null result leaves the current data in place.
                                            if (next != null) data.value = next
                                        }
                                    })
                                )
                            }
                        }
                    }
                } else if (loading.value) {
                    // The spinner shows only before any data exists. Once data is set, reloading
                    // never brings it back, and with no data and no loading the list holds at most
                    // the error banner.
                    item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                }
            }
        }
    }
}
