/*
 * Renders the mail inbox as a lazy list whose rows, placeholders and paging footer are all driven
 * by MutableState holders owned by the caller. Reading those states inside the LazyColumn builder
 * makes the list recompose when they change. Paging runs loadNextMailPage in the given coroutine
 * scope and passes it the same states so it can update items and page counters.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MailInboxListContent(
    primary: Color,
    nav: NavController,
    lc: ListControls,
    scope: CoroutineScope,
    repo: CommunicationRepository,
    store: AuthStore,
    items: MutableState<List<MailItem>>,
    selected: MutableState<Set<String>>,
    folder: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
    query: MutableState<String>,
    unreadOnly: MutableState<Boolean>,
    folders: MutableState<MailFolders?>,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Keying rows by uuid keeps selection and row state attached to the right mail when items
        // change; LazyColumn rejects duplicate keys.
        items(items.value, key = { it.uuid }) { it ->
            MailInboxItemRow(
                items = items.value,
                primary = primary,
                nav = nav,
                selected = selected,
                lc = lc,
                folder = folder,
                it = it,
            )
        }
        // The spinner shows only on a first load, so a reload that already has items keeps them on
        // screen.
        if (loading.value && items.value.isEmpty()) item {
            MailInboxLoadingItem()
        }
        // The empty state is hidden while an error is set, so "no mail" never shows alongside a
        // failure.
        if (!loading.value && items.value.isEmpty() && error.value == null) item {
            MailEmptyState(lc, query, unreadOnly, folder)
        }
        // The footer appears only while more pages remain: at page 2 of 5 the button reads "page
        // 3/5".
        if (!loading.value && page.value < lastPage.value) item {
            Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing), contentAlignment = Alignment.TopStart) {
                // While loadingMore is true the button is swapped for a spinner, so it cannot be
                // tapped again during that load.
                if (loadingMore.value) KrmLoading() else KrmSecondaryButton("Charger plus (page ${page.value + 1}/${lastPage.value})") {
                    scope.launch {
                        loadNextMailPage(page, repo, lc, store, loadingMore, items, loading, error, folder, folders, unreadOnly, query, lastPage)
                    }
                }
            }
        }
    }
}
