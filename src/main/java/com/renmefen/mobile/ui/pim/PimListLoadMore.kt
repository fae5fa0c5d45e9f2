/*
 * Renders the footer item of the PIM product list that fetches the next page. It shows a spinner
 * while loadingMore is true and a button otherwise. The class only holds the list's shared state
 * holders. On a tap it hands all of them to loadPimList, together with the next page number and a
 * trailing true.
 */
package com.renmefen.mobile.ui.pim

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

private class PimListLoadMore(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: PimRepository,
    private val lc: ListControls,
    private val store: AuthStore,
    private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val page: androidx.compose.runtime.MutableState<Int>,
    private val items: androidx.compose.runtime.MutableState<List<PimProductItem>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val total: androidx.compose.runtime.MutableState<Int?>,
) :
    @Composable
    (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing)) {
            // This item only reads loadingMore; whether it is set during a request depends on
            // loadPimList.
            if (loadingMore.value) KrmLoading() else {
                // Requests the next page and appends it to the current items.
                KrmSecondaryButton("Charger plus") {
                    // The request runs in the caller's scope, so cancelling that scope cancels the
                    // request, while this item leaving the list does not.
                    scope.launch {
                        loadPimList(
                            repo,
                            lc,
                            store,
                            loadingMore,
                            items,
                            loading,
                            error,
                            query,
                            page,
                            hasMore,
                            total,
                            page.value + 1,
                            true
                        )
                    }
                }
            }
        }
    }
}
