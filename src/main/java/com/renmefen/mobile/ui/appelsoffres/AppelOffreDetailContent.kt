/*
 * Renders the call-for-tenders detail screen as a single lazy list built from the AoDetail
 * snapshot `d` and the permission flags passed in. Each section is added as its own list item, in
 * display order, only when its data or rights allow. The MutableState holders are not read here
 * beyond error, banner, loading and missing. They are handed to the child items, which read and
 * write them, so those items share loading, error, banner and busy state with the rest of the
 * screen.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/** Scrollable content shown inside the pull-to-refresh box of the call-for-tenders detail screen. */
internal class AppelOffreDetailContent(
    private val d: AoDetail?,
    private val canStatus: Boolean,
    private val canWin: Boolean,
    private val canLose: Boolean,
    private val canUpdate: Boolean,
    private val nav: NavController,
    private val store: AuthStore,
    private val missing: MutableState<Set<String>>,
    private val repo: AppelOffreRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val primary: androidx.compose.ui.graphics.Color,
    private val context: Context,
    private val visibleIds: Set<String>,
    private val canObligations: Boolean,
    private val canObligationsAdd: Boolean,
    private val canObligationsDelete: Boolean,
    private val detail: MutableState<AoDetail?>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val busyAction: MutableState<String?>,
    private val pendingStatus: MutableState<String?>,
    private val confirmWin: MutableState<Boolean>,
    private val losing: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
    private val viewing: MutableState<GedFile?>,
) {
    /**
     * Called as `content(boxScope)` from inside the pull-to-refresh box. The item order below is
     * the on-screen order.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Error and banner items are added before the null check on the detail, so they stay
            // visible even when nothing has loaded yet.
            error.value?.let { item {
                AppelOffreErrorItem(it)
            } }

            banner.value?.let { item {
                AppelOffreBannerItem(it)
            } }

            // Copied into a local val so the null check below smart-casts it for the rest of the
            // block.
            val ao = d
            // With no detail, only a spinner is shown, and only while loading. Otherwise the list
            // holds at most the error and banner items. The return stops any further items from
            // being added.
            if (ao == null) {
                if (loading.value) {
                    item {
                        AppelOffreLoadingItem()
                    }
                }
                return@LazyColumn
            }

            item { AppelOffreHeaderItem(ao, canStatus, busyAction, pendingStatus) }

            // The action row is skipped entirely when none of the three rights is granted.
            if (canWin || canLose || canUpdate) {
                item { WinLoseEditItem(canWin, canLose, canUpdate, busyAction, confirmWin, losing, editing) }
            }

            ao.affaire?.let { aff ->
                item { AoAffaireLinkItem(aff, nav) }
            }

            // An existing conversation is always linked. A new discussion can be offered only to a
            // member with the linked-messaging capability, and only while "conversation" is absent
            // from the missing set.
            if (store.hasModule("messaging")) {
                val conv = ao.conversation
                if (conv != null) {
                    item { AoConversationLinkItem(conv, nav) }
                } else if (ao.isMember == true &&
                    store.hasCapability("messaging.linked.appels_offres") &&
                    !missing.value.contains("conversation")
                ) {
                    item {
                        with(DiscussionLinkItem(repo, scope, busyAction, error, banner, missing, store, uuid, nav)) { Content() }
                    }
                }
            }

            if (store.hasCapability("appels_offres.members")) {
                item { with(TeamLinkItem(ao, primary, nav, uuid)) { Content() } }
            }

            // The pricing link is added whenever a detail exists. canUpdate only decides what the
            // item allows.
            item { with(ChiffrageLinkItem(primary, canUpdate, nav, uuid)) { Content() } }

            item { AppelOffreDocumentsItem(uuid, ao) }

            item { AppelOffreContactItem(ao, context) }

            // Both the customer and its name must be non-null; a customer with a null name adds no
            // item.
            val customer = ao.customer
            val customerName = customer?.name
            if (customer != null && customerName != null) {
                item { AppelOffreCustomerItem(ao, visibleIds, customerName, nav) }
            }

            val site = ao.site
            val fullAddress = site?.fullAddress
            if (site != null && fullAddress != null) {
                item { AppelOffreSiteItem(fullAddress, primary, context, ao) }
            }

            // A blank description such as "   " is treated as absent, so no empty card appears.
            val desc = ao.description?.takeIf { it.isNotBlank() }
            if (desc != null) {
                item { AppelOffreDescriptionItem(desc) }
            }

            // A null list is treated as empty, which hides the section.
            val quotes = ao.quotes ?: emptyList()
            if (quotes.isNotEmpty()) {
                item { AppelOffreQuotesItem(quotes, visibleIds, ao, nav) }
            }

            val obligations = ao.obligations ?: emptyList()
            // Even with zero obligations, the section still appears when the user may view or add
            // obligations, so adding stays reachable.
            if (obligations.isNotEmpty() || canObligations || canObligationsAdd) {
                item {
                    ObligationsItem(
                        uuid, obligations, canObligations, missing, repo, canObligationsAdd,
                        canObligationsDelete, detail, store, error, loading,
                    )
                }
            }

            val docs = ao.aoDocuments ?: emptyList()
            if (docs.isNotEmpty()) {
                item { AppelOffreDocumentsListItem(docs, viewing) }
            }

            // The footer is always the last item once a detail exists.
            item { AppelOffreFooterItem() }
        }

    }
}
