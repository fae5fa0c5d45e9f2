/*
 * Builds the scrolling body of an AO dossier screen from the given dossier and the shared mutable
 * states. Any error from errorState comes first. With no dossier, a spinner follows while
 * loadingState is true. With a dossier, sections follow for obligations, analysis and documents
 * grouped by type, or a placeholder when all three are empty. Tapping a document converts it to a
 * GedFile and writes it into viewingState for the caller to act on.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.appelsoffres.AoDocumentRow
import com.renmefen.mobile.ui.projects.ProjSection as AoSection
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

@Composable
internal fun BoxScope.AffaireAoPullToRefreshContent(
    dossier: AffaireAoDossier?,
    uuid: String,
    repository: AffaireRepository,
    dataState: MutableState<AffaireAoDossier?>,
    store: AuthStore,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    viewingState: MutableState<GedFile?>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)
    ) {
        // The error item is added before the null check, so a dossier that is already loaded stays
        // visible below the message.
        val error = errorState.value
        if (error != null) {
            item { Text(error) }
        }
        // With no dossier, loadingState false and no error, the list renders with no items at all.
        if (dossier == null) {
            if (loadingState.value) {
                item { CircularProgressIndicator() }
            }
            return@LazyColumn
        }
        // Null lists count as empty, so a missing field just hides its section and still counts
        // toward the placeholder check.
        val obligations = dossier.obligations ?: emptyList()
        val docs = dossier.documents ?: emptyList()
        val analysis = dossier.analysis
        if (obligations.isNotEmpty()) {
            item {
                AoSection("Obligations", obligations.size.toString()) {
                    obligations.forEach { obligation -> Text(obligation.toString()) }
                }
            }
        }
        if (analysis != null) {
            item {
                // The analysis is a single value, so its section header gets an empty count
                // string.
                AoSection("Analyse", "") {
                    Text(analysis.toString())
                }
            }
        }
        if (docs.isNotEmpty()) {
            item {
                AoSection("Pi\u00e8ces du march\u00e9", docs.size.toString()) {
                    // Documents grouped by type label, in first-seen order
                    docs.groupBy { it.typeLabel ?: "Autre" }.forEach { (label, group) ->
                        Text(
                            text = label.uppercase(Locale.ROOT),
                            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
                            color = KrmTheme.Gray.textMuted,
                            style = KrmTheme.font(10, FontWeight.Bold)
                        )
                        group.forEach { document ->
                            AoDocumentRow(document) {
                                // When toGedFile returns null the tap does nothing and
                                // viewingState keeps its previous value.
                                val file = document.toGedFile()
                                if (file != null) {
                                    viewingState.value = file
                                }
                            }
                        }
                    }
                    // One spacer follows the last group, not one per group.
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
        // The placeholder appears only when all three parts are absent, so an analysis alone
        // suppresses it.
        if (obligations.isEmpty() && docs.isEmpty() && analysis == null) {
            item { Text("Aucun \u00e9l\u00e9ment") }
        }
    }
}
