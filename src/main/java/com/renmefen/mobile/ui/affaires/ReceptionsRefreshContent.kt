/*
 * Builds the pull-to-refresh body of the receptions screen as a lazy list whose rows are chosen
 * from MutableState holders owned by the caller. A pull launches a coroutine in the given scope,
 * with ApiCacheBypass added to its context, that passes the refreshing, error, list, listCan and
 * loading holders to refreshAffaireReceptions. The list reads those holders again when it builds
 * its items. Each reception row receives the same holders, so the screen and its rows share error,
 * banner, busy, list and dialog-selection state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu du [PullToRefreshBox] de [AffaireReceptionsScreen].
 */
internal class ReceptionsRefreshContent(
    private val scope: CoroutineScope,
    private val repo: AffaireFieldRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val list: MutableState<List<Reception>?>,
    private val loading: MutableState<Boolean>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val canCreate: Boolean,
    private val canLift: Boolean,
    private val gedRepo: GedRepository,
    private val canDeleteReserve: Boolean,
    private val canAddReserve: Boolean,
    private val canSign: Boolean,
    private val canDelete: Boolean,
    private val viewing: MutableState<GedFile?>,
    private val confirmDeleteReserve: MutableState<Pair<Reception, Reserve>?>,
    private val lifting: MutableState<Pair<Reception, Reserve>?>,
    private val reserveFor: MutableState<Reception?>,
    private val confirmSign: MutableState<Reception?>,
    private val confirmDeleteReception: MutableState<Reception?>,
) {
    /**
     * Called with the scaffold's inner padding, which is applied to the refresh box so the list is
     * not drawn under the bars.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The refresh callback is only rebuilt when scope, repo, uuid or store change. The state
        // holders are not keys because the same objects are passed on every call.
        val onRefresh = remember<() -> Unit>(scope, repo, uuid, store) {
            { scope.launch(ApiCacheBypass) { refreshAffaireReceptions(refreshing, repo, uuid, store, error, list, listCan, loading) } }
        }
        // The refresh indicator follows refreshing.value, so it stays visible as long as that
        // holder is true, whoever sets it.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            val contentPadding = PaddingValues(KrmTheme.spacing)
            val verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)
            // The item-building lambda is remembered on the permission flags and dependencies
            // only. It reads error, banner, busy, list and loading through .value each time
            // LazyColumn runs it, so it sees current values without being rebuilt.
            val rows = remember(
                canCreate, canLift, gedRepo, canDeleteReserve, repo, scope, uuid, store,
                canAddReserve, canSign, canDelete,
            ) {
                // Items are emitted in a fixed order: error banner, message banner, busy row, then
                // the receptions section.
                val body: LazyListScope.() -> Unit = {
                    error.value?.let { item { ErrorBanner(it) } }
                    banner.value?.let { item { BannerMessage(it) } }
                    if (busy.value) item { BusyRow() }
                    val l = list.value
                    when {
                        // A null list means nothing has loaded yet, so a loading row is shown only
                        // while loading is true, and otherwise this section is empty.
                        l == null -> if (loading.value) item { LoadingRow() }
                        else -> {
                            // For example, with an error set and two receptions, the items are
                            // ErrorBanner, two ReceptionRow items and FooterRow, four in all.
                            if (l.isEmpty()) item { EmptyReceptionsRow(canCreate) }
                            else l.forEach { recep ->
                                item {
                                    // Items have no key, so rows are identified by their position
                                    // in the list.
                                    ReceptionRow(
                                        reception = recep,
                                        canAddReserve = canAddReserve,
                                        canSign = canSign,
                                        canDelete = canDelete,
                                        canLift = canLift,
                                        gedRepo = gedRepo,
                                        canDeleteReserve = canDeleteReserve,
                                        repo = repo, scope = scope, uuid = uuid, store = store,
                                        busy = busy, viewing = viewing, confirmDeleteReserve = confirmDeleteReserve,
                                        lifting = lifting, error = error, banner = banner, list = list, listCan = listCan, loading = loading,
                                        reserveFor = reserveFor, confirmSign = confirmSign, confirmDeleteReception = confirmDeleteReception,
                                    )
                                }
                            }
                            // The footer follows both the empty-state row and a filled list, but
                            // is never shown while the list is still null.
                            item { FooterRow() }
                        }
                    }
                }
                body
            }
            LazyColumn(
                contentPadding = contentPadding,
                verticalArrangement = verticalArrangement,
                modifier = Modifier.fillMaxSize(),
                content = rows,
            )
        }
    }
}
