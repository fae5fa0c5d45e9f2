/*
 * Places the customer's sub-row list in a card as one lazy list item and hands every piece of list
 * state (rows, paging, search, status filter, tabs, permissions, errors, summary) to
 * SubRowsColumnContent.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard

import kotlinx.coroutines.CoroutineScope

import androidx.navigation.NavController

/* Carte des sous-lignes du client */
@Composable
@Suppress("ComposableNaming")
internal fun LazyItemScope.`CustomerSubRowsItem`(
    subRows: MutableState<List<SubRow>>,
    subLoading: MutableState<Boolean>,
    subQuery: MutableState<String>,
    subStatus: MutableState<String>,
    nav: NavController,
    subHasMore: MutableState<Boolean>,
    scope: CoroutineScope,
    tab: MutableState<String>,
    repo: CustomerRepository,
    uuid: String,
    visibleIds: Set<String>,
    tabCan: MutableState<Map<String, Map<String, Boolean>>>,
    forbiddenTabs: MutableState<Set<String>>,
    tabs: List<Pair<String, String>>,
    store: AuthStore,
    subTotal: MutableState<Int?>,
    subError: MutableState<String?>,
    subPage: MutableState<Int>,
    subStatuses: MutableState<List<SubFacet>>,
    subSummary: MutableState<String?>,
): Unit {
    // With zero padding the inner column reaches the card edges, unlike the 14 dp detail card.
    KrmCard(padding = 0.dp) {
       // SubRowsColumnContent yields something that is called at once with the card's content
       // scope. The arguments are positional, so their order must match its parameters, and
       // several same-typed states could be swapped without a compile error.
       SubRowsColumnContent(subRows, subLoading, subQuery, subStatus, nav, subHasMore, scope, tab, repo, uuid, visibleIds, tabCan, forbiddenTabs, tabs, store, subTotal, subError, subPage, subStatuses, subSummary)(this)
    }
}
