/*
 * Renders the customer list screen inside the Scaffold padding as one column: a header whose
 * subtitle shows a count, a search bar, facet chips, an optional error banner and a
 * pull-to-refresh list. All screen state lives in the MutableState holders passed to the
 * constructor. The same holders are handed to CustomersHeaderActions,
 * CustomersListPullToRefreshContent and reloadCustomers, so a write from any of them recomposes
 * this column. A pull gesture launches a coroutine with ApiCacheBypass that raises refreshing,
 * runs reloadCustomers and lowers refreshing again, whether or not the reload throws.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu de l’écran liste des clients, placé dans les marges du Scaffold.
 */
internal class CustomersListBody(
    private val list: ListControls,
    private val scope: CoroutineScope,
    private val customers: CustomerRepository,
    private val authStore: AuthStore,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<CustomerItem>>,
    private val total: MutableState<Int?>,
    private val ctx: Context,
    private val canCreate: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val nav: NavController,
) {
    /** Colonne plein écran — en-tête, recherche, facettes, bannière d’erreur, liste avec tirer-pour-rafraîchir. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // The inner padding from the Scaffold is applied before any child, so the header and the
        // list never sit under the Scaffold's bars.
        Column(
            Modifier.fillMaxSize().padding(inner),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The count prefers the server-reported total and falls back to the rows loaded so far
            // when total is null; for example, a null total with 20 rows loaded gives "20
            // client(s)".
            val shown = total.value ?: items.value.size
            // The generic subtitle appears only while a load runs with no rows yet, so a first
            // fetch never flashes "0 client(s)"; once rows exist, a reload keeps showing the
            // count.
            val subtitle = if (loading.value && items.value.isEmpty()) {
                "Clients et prospects"
            } else {
                "$shown client(s)"
            }
            // The header actions share the query, error, canCreate, creating and exporting holders
            // with this screen, so anything they write shows up here directly.
            KrmPageHeader(
                icon = Icons.Filled.Business,
                title = "Clients",
                subtitle = subtitle,
                actions = CustomersHeaderActions(
                    customers,
                    scope,
                    list,
                    ctx,
                    authStore,
                    canCreate,
                    creating,
                    exporting,
                    error,
                    query,
                ),
            )
            // The field is controlled: it displays query.value and writes each change straight
            // back, so the holder always carries the current text for the header actions and the
            // reload.
            KrmSearchBar(
                query = query.value,
                onQueryChange = { query.value = it },
                modifier = Modifier
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 8.dp),
                placeholder = "Rechercher (nom, code, e-mail)\u2026",
            )
            // Only the facet key "type" gets a label from customerTypeLabel; every other key
            // passes null.
            KrmFacetBar(
                controls = list,
                valueLabel = { key, value ->
                    if (key == "type") customerTypeLabel(value) else null
                },
            )
            // The banner exists only while error holds a non-null message, so clearing that holder
            // removes it on the next recomposition.
            error.value?.let { msg ->
                KrmErrorBanner(
                    message = msg,
                    modifier = Modifier
                        .padding(horizontal = KrmTheme.spacing)
                        .padding(bottom = 8.dp),
                )
            }
            // The indicator is driven solely by refreshing, which the onRefresh coroutine sets and
            // clears itself.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        // The flag is set inside the coroutine before the reload starts, so the
                        // spinner stays up for the whole suspend call.
                        refreshing.value = true
                        // runCatching absorbs any exception from the reload so the line that
                        // clears refreshing still runs; the failure itself is dropped here and not
                        // rethrown.
                        runCatching {
                            // The reload writes into the same state holders that
                            // CustomersListPullToRefreshContent reads, so the list recomposes with the new
                            // rows.
                            reloadCustomers(
                                customers = customers,
                                list = list,
                                authStore = authStore,
                                loadingMore = loadingMore,
                                items = items,
                                loading = loading,
                                error = error,
                                query = query,
                                canCreate = canCreate,
                                page = page,
                                hasMore = hasMore,
                                total = total,
                            )
                        }
                        // This line is reached after both success and failure, so the spinner
                        // cannot stay stuck after a failed reload.
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The content object is built on every recomposition and invoked with this, the
                // PullToRefreshBox's BoxScope, so its children can use box alignment.
                CustomersListPullToRefreshContent(
                    nav,
                    list,
                    scope,
                    customers,
                    authStore,
                    items,
                    loading,
                    error,
                    query,
                    hasMore,
                    loadingMore,
                    page,
                    canCreate,
                    total,
                )(this)
            }
        }
    }
}
