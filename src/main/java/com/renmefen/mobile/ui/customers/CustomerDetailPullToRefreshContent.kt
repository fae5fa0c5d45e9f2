/*
 * Renders the customer detail body inside a Material 3 pull-to-refresh container and, on a pull,
 * reloads the customer and the current tab's sub-list. Every piece of screen state arrives as a
 * MutableState owned by the caller, and the class only reads and writes those holders. Because of
 * that, the refresh coroutine and CustomerDetailPullContent work on the same values. A pull runs
 * refreshTabs in the given scope, which sends results back through setter lambdas that write into
 * the holders, and those writes recompose the box and its content. The refreshing flag is raised
 * before the reload and lowered in a finally block afterward, and that flag drives the indicator.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the dependencies and state holders for one customer's detail screen so that invoke needs
 * only the padding. d is the customer drawn on this composition, while detailDelegate is the
 * holder that a refresh replaces.
 */
internal class CustomerDetailPullToRefreshContent(
    private val scope: CoroutineScope,
    private val repo: CustomerRepository,
    private val detailDelegate: MutableState<CustomerDetail?>,
    private val uuid: String,
    private val store: AuthStore,
    private val tabDelegate: MutableState<String>,
    private val visibleIds: Set<String>,
    private val tabCanDelegate: MutableState<Map<String, Map<String, Boolean>>>,
    private val forbiddenTabsDelegate: MutableState<Set<String>>,
    private val tabs: List<Pair<String, String>>,
    private val refreshingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val loadingDelegate: MutableState<Boolean>,
    private val subLoadingDelegate: MutableState<Boolean>,
    private val subErrorDelegate: MutableState<String?>,
    private val subPageDelegate: MutableState<Int>,
    private val subQueryDelegate: MutableState<String>,
    private val subStatusDelegate: MutableState<String>,
    private val subRowsDelegate: MutableState<List<SubRow>>,
    private val subStatusesDelegate: MutableState<List<SubFacet>>,
    private val subHasMoreDelegate: MutableState<Boolean>,
    private val subTotalDelegate: MutableState<Int?>,
    private val subSummaryDelegate: MutableState<String?>,
    private val d: CustomerDetail,
    private val primary: androidx.compose.ui.graphics.Color,
    private val context: Context,
    private val canCreateDoc: Boolean,
    private val reader: CustomerReadRepository,
    private val mgr: CustomerManageRepository,
    private val nav: NavController,
    private val creatingDocDelegate: MutableState<Boolean>,
    private val emailingDelegate: MutableState<Boolean>,
    private val addressEditDelegate: MutableState<Pair<Boolean, CustomerAddress?>>,
    private val pendingDeleteDelegate: MutableState<Pair<String, suspend (CustomerManageRepository) -> Unit>?>,
    private val contactEditDelegate: MutableState<Pair<Boolean, CustomerContact?>>,
    private val noteEditDelegate: MutableState<Pair<Boolean, CustomerNote?>>,
) {
    // The opt-in is required because PullToRefreshBox is marked experimental in Material 3, and
    // the call must happen from composition.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the value during composition subscribes this call to the flag. Setting it to
        // true or false in the refresh coroutine then recomposes the box and shows or hides the
        // indicator.
        val refreshing = refreshingDelegate.value
        // The lambda is kept across recompositions and rebuilt only when one of these keys
        // changes. The other holders it writes are reached through this instance, captured at the
        // time of that build.
        val onRefresh = remember(scope, repo, detailDelegate, uuid, store, tabDelegate, visibleIds, tabCanDelegate, forbiddenTabsDelegate, tabs) {
            {
                // Reload the customer and the current tab while the refresh indicator is shown
                scope.launch(ApiCacheBypass) {
                    // Raised before any network work, so the indicator stays visible for the whole
                    // reload.
                    refreshingDelegate.value = true
                    // The try/finally pairs the raised flag with its reset, so an exception or
                    // cancellation inside refreshTabs still clears the indicator.
                    try {
                        // Tab, query and status are read once when the coroutine runs, so the
                        // reload uses the values current at that moment. Each result is written
                        // back through its own setter. resetPage puts the sub-list back to page 1;
                        // for example, a list showing page 3 is set to 1.
                        refreshTabs(
                            repository = repo,
                            uuid = uuid,
                            store = store,
                            error = {
                                errorDelegate.value = it
                            },
                            detail = {
                                detailDelegate.value = it
                            },
                            loading = {
                                loadingDelegate.value = it
                            },
                            tabs = tabs,
                            currentTab = tabDelegate.value,
                            setSubLoading = {
                                subLoadingDelegate.value = it
                            },
                            setSubError = {
                                subErrorDelegate.value = it
                            },
                            resetPage = {
                                subPageDelegate.value = 1
                            },
                            currentQuery = subQueryDelegate.value,
                            currentStatus = subStatusDelegate.value,
                            visibleIds = visibleIds,
                            setRows = {
                                subRowsDelegate.value = it
                            },
                            setStatuses = {
                                subStatusesDelegate.value = it
                            },
                            setHasMore = {
                                subHasMoreDelegate.value = it
                            },
                            setTotal = {
                                subTotalDelegate.value = it
                            },
                            setSummary = {
                                subSummaryDelegate.value = it
                            },
                            setTabCanFlags = {
                                tabCanDelegate.value = it
                            },
                            setForbidden = {
                                forbiddenTabsDelegate.value = it
                            },
                        )
                    } finally {
                        // Runs on success, on failure and on cancellation alike, so the box does
                        // not stay in the refreshing state after the coroutine ends.
                        refreshingDelegate.value = false
                    }
                }
                // scope.launch returns a Job. Ending the lambda with Unit gives it the type () ->
                // Unit, which the onRefresh parameter requires.
                Unit
            }
        }
        // The positional arguments are the refreshing flag and the pull callback. The content
        // receives the same state holders, so its edits and the refresh update one shared set of
        // values. The padding keeps it clear of the caller's insets.
        PullToRefreshBox(
            refreshing,
            onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding),
            content = {
                CustomerDetailPullContent(
                    customer = d,
                    primaryId = primary,
                    context = context,
                    canCreateDoc = canCreateDoc,
                    store = store,
                    tabCanState = tabCanDelegate,
                    uuid = uuid,
                    reader = reader,
                    detailState = detailDelegate,
                    manager = mgr,
                    scope = scope,
                    tabs = tabs,
                    tabState = tabDelegate,
                    nav = nav,
                    repo = repo,
                    visibleIds = visibleIds,
                    forbiddenTabsState = forbiddenTabsDelegate,
                    errorState = errorDelegate,
                    loadingState = loadingDelegate,
                    creatingDocState = creatingDocDelegate,
                    emailingState = emailingDelegate,
                    addressEditState = addressEditDelegate,
                    pendingDeleteState = pendingDeleteDelegate,
                    contactEditState = contactEditDelegate,
                    noteEditState = noteEditDelegate,
                    subStatusState = subStatusDelegate,
                    subQueryState = subQueryDelegate,
                    subRowsState = subRowsDelegate,
                    subStatusesState = subStatusesDelegate,
                    subSummaryState = subSummaryDelegate,
                    subErrorState = subErrorDelegate,
                    subLoadingState = subLoadingDelegate,
                    subHasMoreState = subHasMoreDelegate,
                    subTotalState = subTotalDelegate,
                    subPageState = subPageDelegate,
                )
            }
        )
    }
}
