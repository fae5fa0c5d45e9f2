/*
 * Builds the content of a sheet for editing a document's lines: a header with save and close, a
 * catalogue search whose hits can be tapped to insert lines, an error banner, the scrolling list
 * of lines, and a footer of chips that append new lines. Every piece of mutable state is passed in
 * as Compose snapshot state, including the lines list, the saving and error flags, and the search
 * query, job, hits and busy flag. Compose therefore recomposes this content whenever the save,
 * search and insert calls change that state. Because the class is itself a composable ColumnScope
 * lambda, an instance can be passed wherever sheet content is expected.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.DocTtcRule
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the editing context as constructor parameters: document pricing inputs, the repository and
 * coroutine scope, callbacks, and shared MutableState holders that this class reads and writes but
 * does not create.
 */
class DocumentLinesSheetContent(
    private val priceMode: String,
    private val lines: SnapshotStateList<DocLineState>,
    private val docDiscountType: String,
    private val docDiscountValue: Double?,
    private val docShippingHt: Double?,
    private val currency: String,
    private val repo: DocumentRepository,
    private val scope: CoroutineScope,
    private val onSaved: (DocDetail) -> Unit,
    private val uuid: String,
    private val updatedAt: String,
    private val onUseSheet: () -> Unit,
    private val onStale: (String) -> Unit,
    private val store: AuthStore,
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val primary: Color,
    private val pimQuery: MutableState<String>,
    private val pimJob: MutableState<Job?>,
    private val pimHits: MutableState<List<DocPimHit>>,
    private val pimSearching: MutableState<Boolean>
) : @Composable (ColumnScope.() -> Unit) {

    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // Limits the sheet to 95% of the available height. The navigation-bar and IME paddings
        // keep the search field and footer chips above the system bar and the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.95f)
                .navigationBarsPadding()
                .imePadding()
        ) {
            // top bar : Terminé (enregistre).
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = KrmTheme.spacing, top = 4.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Éditer les lignes",
                    Modifier.weight(1f),
                    style = KrmTheme.font(17, FontWeight.Bold),
                    color = KrmTheme.Gray.g900
                )
                // Disabled while saving.value is true, so a second tap cannot start another save.
                // save receives updatedAt and onStale together with the lines, store and error
                // state, and passes them all through.
                TextButton(
                    { save(repo, scope, saving, onSaved, uuid, lines, updatedAt, onUseSheet, onStale, store, error) },
                    enabled = !saving.value
                ) {
                    // The label is given the same saving state, so it can reflect whether a save
                    // is running.
                    SaveButtonLabel(primary, saving)
                }
                IconButton(onDismiss) { DismissIcon() }
            }
            // --- Insertion rapide catalogue PIM : chercher
            //     un produit, tap → insère une ligne produit. ---
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(KrmTheme.cardBackground)
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
                    KrmTextField(
                        null,
                        pimQuery.value,
                        {
                            // Stores the typed text first so the field shows it immediately. The
                            // search is then started with the job holder and with the same
                            // searching flag that drives the spinner below.
                            pimQuery.value = it
                            searchPim(scope, pimJob, pimHits, repo, pimSearching, it)
                        },
                        Modifier.weight(1f),
                        placeholder = "Rechercher un produit (PIM) à insérer…",
                    )
                    // The spinner is visible only while pimSearching is true, so it follows
                    // whatever searchPim writes to that flag.
                    if (pimSearching.value) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
                // The hit panel is not composed at all when there are no hits. heightIn() with no
                // arguments adds no height limit.
                if (pimHits.value.isNotEmpty()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn()
                            .background(KrmTheme.Gray.g50)
                    ) {
                        // At most the first 8 hits are shown. A tap passes the query and hits
                        // states to insert, along with the line list and the tapped hit.
                        pimHits.value.take(8).forEach { h ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { insert(lines, pimQuery, pimHits, h) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // The title falls back from name to sku to "Produit", so a
                                    // null name with sku "A12" shows "A12". A null name with sku
                                    // "" shows an empty title, because ?: only replaces null.
                                    Text(
                                        h.name ?: h.sku ?: "Produit",
                                        style = KrmTheme.font(13, FontWeight.Medium),
                                        color = KrmTheme.Gray.g900,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The sku caption appears only when the sku is present and not
                                    // blank.
                                    h.sku?.takeIf { it.isNotBlank() }?.let {
                                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                                    }
                                }
                                // docFmtMoney may return null, for example when there is no price,
                                // and then an empty string is shown instead.
                                Text(
                                    docFmtMoney(h.priceHt, currency) ?: "",
                                    style = KrmTheme.font(12, FontWeight.SemiBold),
                                    color = KrmTheme.Gray.g700
                                )
                                Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = primary)
                            }
                            KrmDivider()
                        }
                    }
                }
            }
            // The banner exists only while error.value is non-null, so clearing that state removes
            // it.
            error.value?.let {
                KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing))
            }
            // Mode TTC : montants calculés par ligne.
            val ttc = if (priceMode == "ttc") {
                // Runs only when priceMode is exactly "ttc". Null document discount and shipping
                // values are sent to the rule as 0.0.
                val inputs = lines.map { it.ttcInput() }
                val amounts = DocTtcRule.lineAmounts(
                    inputs,
                    docDiscountType,
                    docDiscountValue ?: 0.0,
                    docShippingHt ?: 0.0
                )
                // The amounts are matched to lines by position and keyed by line id, and any line
                // whose amount is null is left out. For lines [a,b,c] and amounts [x,null,z], the
                // result is {a:x, c:z}. The map is rebuilt on every recomposition that reads
                // lines.
                lines.mapIndexedNotNull { i, l -> amounts[i]?.let { l.id to it } }.toMap()
            } else null
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each row's state attached to its line when lines move. Ids
                // must be unique within the list, because LazyColumn fails on duplicate keys.
                items(lines, key = { it.id }) { line ->
                    DocumentLinesItem(
                        line = line,
                        lines = lines,
                        ttc = ttc,
                        currency = currency
                    )
                }
                // The hint is added after the (empty) items only when the list has no lines.
                if (lines.isEmpty()) item { EmptyLinesHint() }
            }
            // Separates the scrolling list from the fixed footer, which stays visible because the
            // list takes the remaining weight.
            KrmDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(KrmTheme.cardBackground)
                    .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each chip appends a new line to the end of the shared list, and the LazyColumn
                // above recomposes to show it.
                addChip("+ Ligne") { lines.add(DocLineState("product")) }
                // A section line is created with bold already set to true. Product and subtotal
                // lines keep their defaults.
                addChip("+ Section") { lines.add(DocLineState("section").apply { bold = true }) }
                addChip("+ Sous-total") { lines.add(DocLineState("subtotal")) }
                Spacer(Modifier.weight(1f))
                // The count uses lines.size, so sections and subtotals are counted along with
                // product lines.
                Text(
                    "${lines.size} ligne(s)",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500
                )
            }
        }
    }
}
