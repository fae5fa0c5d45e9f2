/*
 * Builds the inspection report editor screen: an optional error banner, then either a full-screen
 * loading indicator or a scrollable list of results and a notes field, with a save button pinned
 * below. The class holds no state of its own. Every value comes from Compose state objects passed
 * in by the caller, so the screen recomposes whenever they change. The Long-keyed result and photo
 * maps are handed both to each InspectionResultItem and to saveInspectionReport, so edits made in
 * the list are what the save receives.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

private class InspectionReportEditorScreenContent(
    private val results: MutableState<List<InspectionResultDto>>,
    private val repo: MaintenanceRepository, private val scope: CoroutineScope,
    private val scheduleUuid: String,
    private val nav: NavController,
    private val store: AuthStore,
    private val error: MutableState<String?>, private val loading: MutableState<Boolean>,
    private val hiddenResults: SnapshotStateMap<Long, Boolean>,
    private val resultHighlights: SnapshotStateMap<Long, String>,
    private val expandedPhotosOf: MutableState<Long?>,
    private val photoRotation: SnapshotStateMap<Long, Int>,
    private val photoSize: SnapshotStateMap<Long, String>,
    private val photoHighlight: SnapshotStateMap<Long, String>,
    private val photoHidden: SnapshotStateMap<Long, Boolean>,
    private val notes: MutableState<String>, private val saving: MutableState<Boolean>,
) {
    /**
     * Declaring this as an operator lets a caller invoke the instance like a composable, passing
     * the enclosing scaffold's padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above the content in both the loading and loaded states.
            error.value?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp)) }
            // While loading, both the list and the save button are replaced, so a save cannot be
            // started then.
            if (loading.value) { KrmLoading(Modifier.fillMaxSize()) } else {
                val list = results.value
                // weight(1f) gives the list the leftover height, which keeps the button at the
                // bottom instead of being pushed off-screen.
                LazyColumn(
                    Modifier.weight(1f).fillMaxSize(),
                    contentPadding = PaddingValues(KrmTheme.spacing, KrmTheme.spacing),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by id keeps each item's remembered state tied to its result when the
                    // list changes; duplicate ids make LazyColumn throw.
                    items(list, key = { it.id }) { result ->
                        InspectionResultItem(
                            result, hiddenResults, resultHighlights, expandedPhotosOf, photoRotation,
                            photoSize, photoHighlight, photoHidden
                        )
                    }
                    // The notes field is the last list item, so it scrolls with the results.
                    item { InspectionNotesField(notes) }
                }
                KrmPrimaryButton(
                    "Enregistrer",
                    Modifier.padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                    loading = saving.value
                ) {
                    saveInspectionReport(
                        repo, scope, saving, scheduleUuid, hiddenResults, resultHighlights,
                        nav, store, notes, results, photoRotation, photoSize, photoHighlight,
                        photoHidden, error
                    )
                }
            }
        }
    }
}
