/*
 * Lays out the mail drafts screen as a status selector, an optional error banner and a
 * pull-to-refresh list. All of it is driven by MutableState holders passed in from outside, so the
 * class keeps no state of its own. The selector, the refresh action and the list all read and
 * write those same holders. Refresh work is launched in the supplied coroutine scope rather than
 * inside the composable.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MailDraftsScreenContent(
    private val scope: CoroutineScope,
    private val repository: CommunicationRepository,
    private val store: AuthStore,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val refreshingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<MailDraftItem>>,
    private val loadingState: MutableState<Boolean>,
    private val openState: MutableState<MailDraftItem?>
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Each pair maps the key stored in statusState to the French label shown, and the list
            // is rebuilt on every recomposition.
            val statusOptions = listOf(
                "pending" to "À valider",
                "sent" to "Envoyés",
                "rejected" to "Refusés"
            )
            // Choosing a segment stores its key, so picking the second option sets statusState to
            // "sent".
            KrmSegmented(statusOptions, statusState.value, Modifier.padding(KrmTheme.spacing)) { statusState.value = it }

            // The banner is shown only while errorState holds a non-null message.
            errorState.value?.let {
                KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
            }

            // The refresh coroutine carries ApiCacheBypass in its context and gets the same state
            // holders that the list below reads.
            PullToRefreshBox(
                isRefreshing = refreshingState.value,
                onRefresh = { scope.launch(ApiCacheBypass) { mailDraftsRefresh(refreshingState, repository, store, itemsState, loadingState, errorState, statusState) } },
                modifier = Modifier.fillMaxSize()
            ) {
                mailDraftsList(itemsState, openState, loadingState, errorState, statusState)
            }
        }
    }
}
