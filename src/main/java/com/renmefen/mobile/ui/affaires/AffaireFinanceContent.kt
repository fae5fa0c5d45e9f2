/*
 * Builds the finance tab of an affaire as one lazy column, turning flags and caller-owned
 * MutableState holders into an ordered list of items. The constructor takes permission and feature
 * flags plus those holders. invoke reads their current values and adds items in a fixed order:
 * error, banner, busy indicator, last invoice result, billing with situations, schedules,
 * subcontracts, amendments and a footer. Confirmation states, repo, scope, uuid and store are
 * handed to child items that share the same holders, so values written to them appear here the
 * next time the content lambda runs.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every MutableState parameter belongs to the caller and may also be
 * passed on to the child items that receive it.
 */
internal class AffaireFinanceContent(
    private val docsVisible: Boolean,
    private val nav: NavController,
    private val scheduleAdd: Boolean,
    private val billingOn: Boolean,
    private val canInvoice: Boolean,
    private val schedulesWrite: Boolean,
    private val amendmentAdd: Boolean,
    private val canWrite: Boolean,
    private val repo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val subsOn: Boolean,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val lastInvoice: MutableState<AInvoiceResult?>,
    private val billing: MutableState<ABilling?>,
    private val schedules: MutableState<List<Schedule >?>,
    private val addingSchedule: MutableState<Boolean>,
    private val schedulesError: MutableState<String?>,
    private val confirmInvoice: MutableState<Schedule?>,
    private val confirmPaid: MutableState<Schedule?>,
    private val confirmDeleteSchedule: MutableState<Schedule?>,
    private val subcontracts: MutableState<ASubcontracts?>,
    private val amendments: MutableState<Amendments?>,
    private val addingAmendment: MutableState<Boolean>,
    private val amendmentsError: MutableState<String?>,
    private val schedulesCan: MutableState<Map<String, Boolean>>,
    private val confirmDeleteAmendment: MutableState<Amendment?>,
) {

    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        val modifier = Modifier.fillMaxSize()
        // KrmTheme.spacing sets both the outer padding of the list and the gap between its items.
        val contentPadding = PaddingValues(KrmTheme.spacing)
        val verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)
        // Only the plain parameters are remember keys, so the lambda is rebuilt when a flag, nav,
        // repo, scope, uuid or store changes. The MutableState holders are captured as objects,
        // and their .value is read inside the lambda each time LazyColumn runs it, so new values
        // show without a rebuild.
        val content = remember(docsVisible, nav, scheduleAdd, billingOn,
                canInvoice, schedulesWrite, amendmentAdd, canWrite,
                repo, scope, uuid, store, subsOn) {
            val rv: LazyListScope.() -> Unit = {
                val errorText = error.value;
                if (errorText != null) {
                    // The error, banner and busy rows are independent: with an error set and busy
                    // true, both ErrorItem and BusyItem are added, with the error first.
                    item(content = { ErrorItem(errorText) })
                }

                val bannerText = banner.value;
                if (bannerText != null) {
                    item(content = { BannerItem(bannerText) })
                }

                if (busy.value) {
                    item(content = { BusyItem() })
                }

                // Result of the last invoicing action, shown only when it carries an invoice uuid.

                val result = lastInvoice.value;
                if (result != null) {
                    val invoiceUuid = result.invoiceUuid;
                    // A result whose invoiceUuid is null adds no item; when an item is added,
                    // InvoiceResultItem receives the lastInvoice holder itself, not a copy of its
                    // value.
                    if (invoiceUuid != null) {
                        item(content = { InvoiceResultItem(docsVisible, nav, invoiceUuid, lastInvoice) })
                    }
                }

                // Cadre de facturation + situations chantier; skipped when no billing is loaded.

                val currentBilling = billing.value;
                if (currentBilling != null) {
                    item(content = { BillingHeaderItem() })
                    item(content = { BillingItem(currentBilling) })
                    // A null situations list counts as empty, so SituationsItem is added only when
                    // there is at least one situation.
                    val situations = currentBilling.situations ?: emptyList();
                    if (situations.isNotEmpty()) {
                        item(content = { SituationsItem(situations, docsVisible, nav) })
                    }
                }

                // Planning des acomptes: add action, error, loading, empty and list states.

                item(content = { ScheduleAddItem(scheduleAdd, schedules, addingSchedule) })

                val scheduleErrorText = schedulesError.value;
                if (scheduleErrorText != null) {
                    item(content = { ScheduleErrorItem(scheduleErrorText) })
                }

                val sch = schedules.value;

                if (sch == null && schedulesError.value == null) {
                    // The schedule states exclude each other. A null list with no error gives
                    // NoSchedulesItem, and a null list with an error gives only ScheduleErrorItem.
                    // An empty list gives EmptySchedulesItem, and a non-empty list gives
                    // SchedulesItem. The add item above is added in every case.
                    item(content = { NoSchedulesItem() })
                }

                if (sch != null && sch.isEmpty()) {
                    item(content = { EmptySchedulesItem() })
                }

                if (sch != null && sch.isNotEmpty()) {
                    item(content = {
                        SchedulesItem(sch, billingOn, canInvoice, schedulesWrite, docsVisible,
                                nav, confirmInvoice, confirmPaid, confirmDeleteSchedule)
                    })
                }

                // Sous-traitance (lecture seule); a missing list is treated as empty.

                val subcontractsValue = subcontracts.value;
                if (subcontractsValue != null) {
                    val subcontractList = subcontractsValue.subcontracts ?: emptyList();
                    // The header receives both the container and the resolved list, so it never
                    // sees a null list.
                    item(content = { SubcontractsHeaderItem(subcontractsValue, subcontractList) })

                    if (subcontractList.isEmpty()) {
                        item(content = { NoSubcontractsItem() })
                    } else {
                        // The value returned by SubcontractsItem(subcontractList) is invoked with
                        // this item's LazyItemScope.
                        item(content = { SubcontractsItem(subcontractList)(this) })
                    }
                }

                // Support d'avenant: add action, error, loading, empty and list states.

                item(content = { AffaireFinanceAmendmentsItem(amendmentAdd, amendments, addingAmendment) })

                val amendmentErrorText = amendmentsError.value;
                if (amendmentErrorText != null) {
                    item(content = { AmendmentErrorItem(amendmentErrorText) })
                }

                val amendmentsValue = amendments.value;
                val am = amendmentsValue?.amendments;

                if (amendments.value == null && amendmentsError.value == null) {
                    item(content = { NoAmendmentsItem() })
                }

                if (am != null && am.isEmpty()) {
                    item(content = { EmptyAmendmentsItem() })
                }

                if (am != null && am.isNotEmpty()) {
                    // AmendmentsItem gets the holders of every other section plus repo, scope,
                    // uuid and store. This gives its actions access to the schedules, billing,
                    // subcontracts and status state shown above it.
                    item(content = {
                        AmendmentsItem(am, canWrite, repo, scope, uuid, store, billingOn, subsOn, busy, error, banner, schedules,
                                schedulesCan, schedulesError, amendments, amendmentsError, billing, subcontracts, confirmDeleteAmendment)
                    })
                }

                item(content = { FooterItem() })
            }

            rv
        }

        // content is the remembered lambda, and LazyColumn calls it to collect the items listed
        // above.
        LazyColumn(modifier, contentPadding = contentPadding, verticalArrangement = verticalArrangement, content = content)
    }
}
