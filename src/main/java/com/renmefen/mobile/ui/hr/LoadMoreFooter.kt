/*
 * Draws the paging footer and, when it is tapped, runs loadNextPage in the caller's coroutine
 * scope with all of the shared list state. The footer holds no state of its own: every
 * MutableState belongs to the caller and is passed on as the same object. Any change loadNextPage
 * makes to that state is therefore seen by the list and by this footer.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Last item of the employee list: a spinner while the next page loads, otherwise a button that requests it.
internal class LoadMoreFooter(
    private val scope: CoroutineScope,
    private val repository: HrRepository,
    private val controls: ListControls,
    private val store: AuthStore,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val items: MutableState<List<EmployeeItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val hasMore: MutableState<Boolean>,
    private val total: MutableState<Int?>,
) {
    /**
     * Declared on LazyItemScope so it can be called from inside a lazy list item block; the body
     * never uses the scope.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing)) {
            // Reading loadingMore during composition subscribes this footer to it, so a change
            // swaps between the spinner and the button.
            if (loadingMore.value) {
                KrmLoading()
            } else {
                KrmSecondaryButton("Charger plus") {
                    // The suspend call runs in the caller's scope rather than the click handler,
                    // so it is cancelled with that scope.
                    scope.launch {
                        // Every argument is forwarded by name, so its order does not matter.
                        loadNextPage(
                            page = page,
                            repository = repository,
                            controls = controls,
                            store = store,
                            loadingMore = loadingMore,
                            items = items,
                            loading = loading,
                            error = error,
                            query = query,
                            hasMore = hasMore,
                            total = total,
                        )
                    }
                }
            }
        }
    }
}
