/*
 * Renders the list's trailing "load more" row as a spinner or a button. The button launches a
 * coroutine that requests the page after the current one through documentsScreenLoad with append
 * mode. All list, filter and paging state holders are passed through unchanged, so the request
 * uses the same query, type, status, year and direction as the list already shown.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.DocumentsLoadMore(
    scope: CoroutineScope,
    repo: DocumentRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    items: MutableState<List<DocItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    type: MutableState<String>,
    status: MutableState<String>,
    query: MutableState<String>,
    year: MutableState<Int>,
    direction: MutableState<String>,
    total: MutableState<Int>,
    totals: MutableState<DocTotals>,
    statusCounts: MutableState<Map<String, Int>>,
    listCan: MutableState<DocCan>,
) {
    Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.TopStart) {
        // While loadingMore is true the button is replaced by the spinner, so it cannot be tapped
        // again mid-load. The label shows the next page over the last page, so page 2 of 5 reads
        // "page 3/5".
        if (loadingMore.value) KrmLoading() else KrmSecondaryButton(text = "Charger plus (page ${page.value + 1}/${lastPage.value})", onClick = {
            // Loads the next page and appends it to the current list
            scope.launch {
                // The arguments are positional, so their order must match documentsScreenLoad's
                // parameters. page.value is read when the coroutine runs, not when the row was
                // composed.
                documentsScreenLoad(repo, lc, store, loadingMore, items, loading, error, type, status, query, year, direction, page, lastPage, total, totals, statusCounts, listCan, page.value + 1, append = true)
            }
        })
    }
}
