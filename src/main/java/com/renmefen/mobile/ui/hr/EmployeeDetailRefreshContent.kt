/*
 * Renders an employee's detail screen body as a pull-to-refresh list. The class holds state
 * holders owned by its caller. Invoking it with the scaffold padding draws a PullToRefreshBox
 * whose refresh action launches refreshEmployeeDetail in the given scope, passing it those same
 * holders. The list shows an error row first, then either a loading row or the header, info, leave
 * balances and leave requests. The leave-request card receives the deciding, busy and reason
 * holders, so its actions write back into state the caller also sees.
 */
package com.renmefen.mobile.ui.hr

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Constructor values are read on each invocation; MutableState reads inside the composable make it
 * recompose when those holders change.
 */
internal class EmployeeDetailRefreshContent(
    private val scope: CoroutineScope,
    private val repo: HrRepository,
    private val detailState: MutableState<EmployeeDetail?>,
    private val uuid: String,
    private val store: AuthStore,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val detail: EmployeeDetail?,
    private val primary: Color,
    private val context: Context,
    private val canDecide: Boolean,
    private val decidingState: MutableState<Pair<LeaveRequest, Boolean>?>,
    private val busyState: MutableState<Long?>,
    private val reasonState: MutableState<String?>,
    private val reasonErrorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
    // The spinner follows refreshingState alone, so refreshEmployeeDetail must set and clear it
    // itself.
    PullToRefreshBox(
        isRefreshing = refreshingState.value,
        onRefresh = {
            scope.launch(ApiCacheBypass) {
                refreshEmployeeDetail(
                    refreshingState = refreshingState,
                    repo = repo,
                    uuid = uuid,
                    store = store,
                    errorState = errorState,
                    detailState = detailState,
                    loadingState = loadingState,
                )
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // The error row comes before any content, so a failed refresh still leaves the old detail
        // visible below the message.
        errorState.value?.let { msg ->
            item {
                EmployeeDetailErrorItem(msg)
            }
        }
        // The list renders from the detail captured at construction, not from detailState.value.
        val d = detail
        if (d == null) {
            if (loadingState.value) {
                item {
                    EmployeeDetailLoadingItem()
                }
            }
            // This leaves only the builder lambda. With no detail, no error and no load in
            // progress, the list is empty.
            return@LazyColumn
        }

        item {
            EmployeeDetailHeaderItem(d, primary, context)
        }
        item {
            EmployeeDetailInfoItem(d)
        }

        // A null list and an empty list are treated alike and both skip the section, so no empty
        // card is drawn.
        val balances = d.leaveBalances ?: emptyList()
        if (balances.isNotEmpty()) {
            item { LeaveBalancesItem(balances, primary) }
        }

        val leaves = d.leaves ?: emptyList()
        if (leaves.isNotEmpty()) {
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The trailing text is the request count, for example "3" for three requests.
                    KrmSectionLabel(
                        title = "Demandes de congés",
                        modifier = Modifier.padding(horizontal = 0.dp),
                        trailing = leaves.size.toString(),
                    )
                    // Zero card padding lets the request rows reach the card edges.
                    KrmCard(padding = 0.dp) {
                        LeaveRequestsCardContent(
                            leaves = leaves,
                            canDecide = canDecide,
                            primary = primary,
                            decidingState = decidingState,
                            busyState = busyState,
                            reasonState = reasonState,
                            reasonErrorState = reasonErrorState,
                        )
                    }
                }
            }
        }

    }
    }
    }
}
