/*
 * Builds the scrollable body of the materials screen as one LazyColumn whose items are chosen from
 * data and state holders supplied by the caller. The constructor takes already-derived data (the
 * grouped result, the flat item list, the pending count and the categories) together with
 * MutableState holders. Some holders are read while the items are built, and the rest are passed
 * unchanged to each MaterialsCategory. The only write made here is the only-pending toggle in the
 * header. Items keep a fixed order: error, banner, then either a progress indicator or the totals,
 * header, empty hint, categories and footer.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.renmefen.mobile.R
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmIcons
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Materials list body: error and status banners, totals, header, one [MaterialsCategory]
 * per non-empty category and a footer hint.
 */
internal class AffaireMaterialsListContent(
    private val grouped: MatGrouped?,
    private val all: List<MatItem>,
    private val pendingCount: Int,
    private val canAdd: Boolean,
    private val categoriesAll: List<MatCategory>,
    private val canValidate: Boolean,
    private val memo: AffaireCan,
    private val gedRepo: GedRepository,
    private val errorState: MutableState<String?>,
    private val bannerState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val onlyPendingState: MutableState<Boolean>,
    private val busyIdState: MutableState<Long?>,
    private val viewingState: MutableState<GedFile?>,
    private val validatingState: MutableState<MatItem?>,
    private val confirmRejectState: MutableState<MatItem?>,
    private val confirmDeleteState: MutableState<MatItem?>,
) {
    /**
     * Renders the list. It is called with the receiver of the enclosing box.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
            val modifier: Modifier = Modifier.fillMaxSize()
            // The same theme spacing serves both as padding around the list and as the gap between
            // items.
            val contentPadding: PaddingValues = PaddingValues(KrmTheme.spacing)
            val verticalArrangement: Arrangement.HorizontalOrVertical = Arrangement.spacedBy(KrmTheme.spacing)
            // The hint is resolved here, in the composable body, because stringResource is
            // composable and cannot be called inside the non-composable LazyListScope builder.
            val hint = stringResource(R.string.i18n_mat_assign_hint)
            // The error, banner, loading and only-pending states are read when the builder runs,
            // so their current values are used.
                val listContent: LazyListScope.() -> Unit = {
                    // Error banner.
                    errorState.value?.let { msg ->
                        item { KrmErrorBanner(message = msg) }
                    }
                    bannerState.value?.let { msg ->
                        item {
                            // A status message is shown in the success colour, below any error
                            // banner.
                            Text(
                                text = msg,
                                style = KrmTheme.captionFont,
                                color = KrmTheme.success,
                            )
                        }
                    }
                    val g = grouped
                    if (g == null) {
                        // Without grouped data, the spinner shows only while loading. If loading
                        // has ended with no data, only the error or banner remains, if either is
                        // set, so the list can be empty.
                        if (loadingState.value) {
                            item { CircularProgressIndicator() }
                        }
                    } else {
                        // The totals strip is skipped when the grouped result carries no totals.
                        g.totals?.let { t -> item { TotalsStrip(totals = t) } }
                        item {
                            // The header counts come from the full item list, not the filtered
                            // one. Tapping the toggle flips onlyPendingState, which triggers a
                            // rebuild with the other filter.
                            ListHeader(
                                totalCount = all.size,
                                pendingCount = pendingCount,
                                onlyPending = onlyPendingState.value,
                                onTogglePending = {
                                    onlyPendingState.value = !onlyPendingState.value
                                },
                            )
                        }
                        // The empty hint depends only on the full list being empty, so it does not
                        // appear just because the pending filter hides every item.
                        if (all.isEmpty()) {
                            item { EmptyHint(canAdd = canAdd) }
                        }
                        // Each category is paired with its items, with null items treated as
                        // empty. When the filter is on, only items with status "pending" are kept,
                        // and categories left empty are dropped. Example: with the filter on, a
                        // category holding one "pending" item and two others shows one row, and a
                        // category with no pending items disappears.
                        categoriesAll.map { c ->
                            c to c.items.orEmpty().filter { !onlyPendingState.value || it.status == "pending" }
                        }
                            .filter { it.second.isNotEmpty() }
                            .forEach { (cat, items) ->
                                item {
                                    // The same busy, viewing, validating and confirmation holders
                                    // are handed to every category, so all categories share them.
                                    MaterialsCategory(
                                        label = cat.name,
                                        items = items,
                                        canValidate = canValidate,
                                        memo = memo,
                                        gedRepo = gedRepo,
                                        busyId = busyIdState,
                                        viewing = viewingState,
                                        validating = validatingState,
                                        confirmReject = confirmRejectState,
                                        confirmDelete = confirmDeleteState,
                                    )
                                }
                            }
                        // Footer hint.
                        item {
                            // The footer puts the info icon before the hint and is added only when
                            // grouped data exists.
                            Text(
                                text = "${KrmIcons.INFO} $hint",
                                style = KrmTheme.captionFont,
                                color = KrmTheme.Gray.textMuted,
                            )
                        }
                    }
                    Unit
                }
            // The builder lambda above becomes the LazyColumn content, so its reads happen when
            // the list builds its items.
            LazyColumn(
                modifier,
                contentPadding = contentPadding,
                verticalArrangement = verticalArrangement,
                content = listContent,
            )
    }
}
