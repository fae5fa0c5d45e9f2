/*
 * Renders one expense report's detail as a pull-to-refresh lazy list: error banner, loading
 * spinner, header card, rejection banner, line table and action bar. All state comes from the
 * caller. The caller's MutableState holders are passed down to the line card and action bar, so
 * those children can read or change dialog, selection and busy state that the caller owns.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Body scrollable de l'écran : bandeau d'erreur, en-tête, bandeau rejet, tableau des
 * lignes et barre d'actions, dans un `PullToRefreshBox`.
 */
@Composable
internal fun ExpenseDetailBody(
    padding: PaddingValues,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    error: String?,
    loading: Boolean,
    d: ExpenseDetail?,
    primary: Color,
    lines: List<ExpenseLine>,
    canEdit: Boolean,
    canModify: Boolean,
    gedRepo: GedRepository,
    linkErrors: MutableState<Map<String, String>>,
    receiptFiles: MutableState<Map<String, GedFile>>,
    viewing: MutableState<GedFile?>,
    busy: MutableState<Boolean>,
    completing: MutableState<ExpenseLine?>,
    deletingLine: MutableState<ExpenseLine?>,
    editingLine: MutableState<ExpenseLine?>,
    showAddLine: MutableState<Boolean>,
    editingReport: MutableState<Boolean>,
    confirmSubmit: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // The pull indicator follows refreshing, and a pull gesture calls onRefresh; the scaffold
    // padding is applied outside the list.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize().padding(padding)) {
        // The bottom content padding is 40.dp, larger than the theme spacing on the other three
        // sides.
        LazyColumn(Modifier.fillMaxSize(),
            contentPadding = PaddingValues(KrmTheme.spacing, KrmTheme.spacing, KrmTheme.spacing, 40.dp),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)) {
            // The error banner sits above everything and does not hide a report that is already
            // loaded.
            error?.let { item { KrmErrorBanner(it) } }
            // The spinner appears only on a first load; during a reload with d present, the
            // existing content stays visible.
            if (loading && d == null) item { KrmLoading() }
            if (d != null) {
                item { KrmCard { detailHeaderSection(d, primary, linkErrors) } }
                // A null or blank reason, such as "  ", shows no banner.
                d.rejectionReason?.takeUnless { it.isBlank() }?.let { r -> item { RejectionBanner(r) } }
                item { LineListHeader(lines) }
                if (lines.isEmpty()) item { EmptyLines(canEdit) } else item {
                    // ExpenseLinesCardItem returns a function, which is invoked here with the
                    // current LazyItemScope.
                    ExpenseLinesCardItem(lines, d, canEdit, canModify, gedRepo, receiptFilesState = receiptFiles, viewingState = viewing,
                        busyState = busy, completingState = completing, deletingLineState = deletingLine, editingLineState = editingLine)(this)
                }
                // Actions inline, affichées seulement si la note est modifiable.
                if (canEdit) item {
                    // The button bar is built from the shared states, and its Content is rendered
                    // inside this list item.
                    with(ExpenseDetailButtons(canModify, d, busy, showAddLine, editingReport,
                        confirmSubmit, confirmDelete)) { Content() }
                }
            }
        }
    }
}
