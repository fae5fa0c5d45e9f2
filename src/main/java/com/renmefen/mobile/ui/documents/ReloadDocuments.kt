/*
 * Refreshes the document list by forwarding every repository, control and state holder, in the
 * same order, to loadDocuments. It adds no logic of its own.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/**
 * Suspends until loadDocuments returns, so callers such as the bulk action button can await the
 * reload before clearing their busy flag.
 */
internal suspend fun reloadDocuments(
    repo: DocumentRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<DocItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    type: MutableState<String?>,
    status: MutableState<String?>,
    query: MutableState<String>,
    year: MutableState<Int?>,
    direction: MutableState<String?>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int>,
    totals: MutableState<DocTotals?>,
    statusCounts: MutableState<Map<String, Int>>,
    listCan: MutableState<DocCan>,
) = loadDocuments(
    repo,
    lc,
    store,
    loadingMore,
    items,
    loading,
    error,
    type,
    status,
    query,
    year,
    direction,
    page,
    lastPage,
    total,
    totals,
    statusCounts,
    listCan,
)
