/*
 * Renders the messaging inbox: a header with the unread summary, a search bar, a scrolling row of
 * filter chips, an optional error banner and a pull-to-refresh list of conversations. The caller
 * owns all state and passes it in as MutableState holders. This function reads and writes them
 * through delegated locals, so chip taps and typing update the caller's state directly. The list
 * body draws the caller's precomputed `filtered`, while the chip counts come from the full
 * `items`. A refresh passes the raw holders to refreshConversations so it can write loading, error
 * and results back into the same state.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCountPill
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Several parameters are paired: the state holders are delegated to locals below, and the holders
 * themselves are also forwarded to refreshConversations, LinkedConversationItem and
 * SetConversationActions.
 */
@Composable
internal fun ConversationsScreenContent(
    padding: PaddingValues,
    unread: Int,
    scope: CoroutineScope,
    repo: MessagingRepository,
    showArchivedState: MutableState<Boolean>,
    scopeParam: String,
    affairesOn: Boolean,
    projectsOn: Boolean,
    store: AuthStore,
    primary: Color,
    showLinkedState: MutableState<Boolean>,
    queryState: MutableState<String>,
    filters: List<Pair<String, String>>,
    unreadOnlyState: MutableState<Boolean>,
    filterState: MutableState<String>,
    itemsState: MutableState<List<MsgConversation>>,
    errorState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    filtered: List<MsgConversation>,
    nav: NavController,
    showLinkedAffairesState: MutableState<Boolean>,
    actionsState: MutableState<MsgConversation?>,
) {
    // `by` delegation makes each assignment, such as `showArchived = …`, write into the caller's
    // holder and trigger recomposition. error, refreshing and loading are `val` because only the
    // refresh coroutine changes them.
    var showArchived by showArchivedState
    var showLinked by showLinkedState
    var query by queryState
    var unreadOnly by unreadOnlyState
    var filter by filterState
    var items by itemsState
    val error by errorState
    val refreshing by refreshingState
    val loading by loadingState
    val showLinkedAffaires by showLinkedAffairesState
    var actions by actionsState

                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                ) {
                    // Branded header with the unread summary; the trailing slot
                    // toggles linked-project visibility when Projets is off.
                    KrmPageHeader(
                        icon = Icons.Filled.Forum,
                        title = "Messagerie",
                        subtitle = if (unread == 0) "Aucun message non lu" else "$unread message(s) non lu(s)",
                        actions = {
                            if (!projectsOn) {
                                // showLinked also gates the "Projet" badge on project-linked rows
                                // further down, so this button changes the list rows as well as
                                // its own label.
                                TextButton(onClick = { showLinked = !showLinked }) {
                                    Text(
                                        if (showLinked) "Masquer projets liés" else "Afficher projets liés",
                                        color = primary,
                                    )
                                }
                            }
                        },
                    )
                    // Only the query text is stored here; no filtering happens in this function,
                    // and the list shows whatever `filtered` the caller derives.
                    KrmSearchBar(
                        query = query, onQueryChange = { query = it },
                        placeholder = "Rechercher une conversation…",
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                    )
                    // Priority filters — category chips + unread + archived, one scrollable row.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The count is the number of conversations in that category with unread
                        // messages, not the number of messages. For example, two affaire
                        // conversations with unreadCount 3 and null give "label · 1", because null
                        // counts as 0. The "all" chip never shows a count.
                        filters.forEach { (code, label) ->
                            val n = if (code == "all") 0 else items.count { it.category == code && (it.unreadCount ?: 0) > 0 }
                            KrmChip(selected = filter == code, onClick = { filter = code },
                                label = if (n > 0) "$label · $n" else label)
                        }
                        // Non lus — show the total count inline so it stands out
                        KrmChip(selected = unreadOnly, onClick = { unreadOnly = !unreadOnly },
                            label = if (unread > 0) "Non lus · $unread" else "Non lus")
                        // Switching between archived and active empties items so rows and chip
                        // counts from the other set are not shown. This function does not reload
                        // the list itself.
                        KrmChip(selected = showArchived, onClick = { showArchived = !showArchived; items = emptyList() }, label = "Archivées")
                    }
                    // The banner sits above the list rather than replacing it, so items that are
                    // already loaded stay visible alongside the error.
                    error?.let { KrmErrorBanner(it, modifier = Modifier.padding(horizontal = KrmTheme.spacing)) }

                    // Pull-to-refresh wraps the conversation list.
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = {
                            // Pull-to-refresh force-reloads fresh data, bypassing the API cache.
                            scope.launch(ApiCacheBypass) {
                                // The holders are passed, not their values, so the call can set
                                // refreshing, loading, error and items while it runs. It is
                                // launched in the caller's scope with ApiCacheBypass added to the
                                // coroutine context.
                                refreshConversations(
                                    refreshing = refreshingState,
                                    repo = repo,
                                    scopeParam = scopeParam,
                                    store = store,
                                    items = itemsState,
                                    loading = loadingState,
                                    error = errorState,
                                    query = queryState,
                                    showArchived = showArchivedState,
                                    affairesOn = affairesOn,
                                    projectsOn = projectsOn,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        Column(Modifier.fillMaxSize()) {
                            // The branches are checked in order. With loading true, nothing
                            // filtered and no error, the skeleton shows. If an error is set while
                            // the list is empty, the empty state shows instead of the skeleton.
                            // Any non-empty `filtered` shows the list, even while loading.
                            when {
                                // Skeleton placeholders only while nothing is on
                                // screen yet; later refreshes keep the list visible.
                                loading && filtered.isEmpty() && error == null -> KrmLoading()
                                filtered.isEmpty() -> {
                                    KrmEmptyState(
                                        title = when {
                                            // The first matching cause names the empty state. With
                                            // filter "project", showArchived true and a query of
                                            // "abc", the title is the filter message, because the
                                            // filter is checked before archive and query.
                                            filter != "all" -> "Aucune conversation pour ce filtre"
                                            showArchived    -> "Aucun message archivé"
                                            query.isNotBlank() -> "Aucun résultat pour « $query »"
                                            else            -> "Aucun message"
                                        },
                                    )
                                }
                                else -> LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
                                    // A header row is shown only for the project and affaire
                                    // filters. It gets the filter and linked-visibility holders so
                                    // it can change them. LinkedConversationItem returns a
                                    // function that is called with the item scope `this`.
                                    if (filter == "project" || filter == "affaire") item { LinkedConversationItem(primary, filterState, showLinkedState, showLinkedAffairesState)(this) }
                                    // Keys must stay unique across the list, because LazyColumn
                                    // rejects duplicate keys.
                                    items(filtered, key = { it.uuid }) { c ->
                                        val isAffaire = c.category == "affaire" && !c.linked?.uuid.isNullOrBlank()
                                        // The two linked checks differ: an affaire needs a
                                        // non-blank linked uuid, while a project only needs a
                                        // non-null one. If both badge flags apply, the affaire
                                        // badge is checked first.
                                        val isProjectLinked = c.category == "project" && c.linked?.uuid != null
                                        // A tap opens the conversation; a long press stores the row
                                        // in actions.
                                        DossierListRow(
                                            badge      = if (isAffaire && showLinkedAffaires) ({ KrmBadge(label = "Affaire", key = "info") })
                                                         else if (isProjectLinked && showLinked) ({ KrmBadge(label = "Projet", key = "warning") })
                                                         else null,
                                            onClick    = OpenConversationAction(c, nav),
                                            leading    = {
                                                com.renmefen.mobile.ui.components.KrmAvatar(
                                                    initials = conversationAvatarLabel(c),
                                                    size = 40.dp,
                                                )
                                            },
                                            title      = conversationTitle(c),
                                            subtitle   = conversationSubtitle(c),
                                            timestamp  = relativeTime(c.lastMessageAt),
                                            trailing   = (c.unreadCount ?: 0).takeIf { it > 0 }?.let { n ->
                                                // Accent colour on the badge fill + text.
                                                @androidx.compose.runtime.Composable {
                                                    // trailing is null when unreadCount is null or 0, so
                                                    // the row gets no pill. For example, unreadCount 5
                                                    // renders a pill showing 5 in the primary colour.
                                                    KrmCountPill(count = n, color = primary)
                                                }
                                            },
                                            onLongClick = SetConversationActions(c, actionsState),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
}
