/*
 * Renders a full-width pagination footer with a button that starts loading the page after the
 * current one. The label shows that next page number against last. A click launches a coroutine on
 * the given scope that calls loadLeaves with all six state holders the class was built with, plus
 * the target page.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pagination footer: a button that loads the page after the current one.
internal class LoadMoreItem(
    private val last: Int,
    private val scope: CoroutineScope,
    private val repository: LeaveRepository,
    private val store: AuthStore,
    private val page: MutableState<Int>,
    private val items: MutableState<List<LeaveItem>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<LeavesPage?>,
    private val noEmployee: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.invoke() {
        Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.TopStart) {
            // With page.value at 2 and last at 5, the label reads page 3/5.
            KrmSecondaryButton(
                text = "Charger plus (page ${page.value + 1}/$last)",
                onClick = remember<() -> Unit>(scope, repository, store) {
                    {
                        // The remembered lambda reads page.value only when clicked, so the value
                        // stays current even though page is not a remember key.
                        scope.launch {
                            // Read inside the coroutine, so page.value 2 gives next 3.
                            val next = page.value + 1
                            loadLeaves(repository, store, items, loading, error, data, noEmployee, page, next)
                        }
                    }
                }
            )
        }
    }
}
