/*
 * Builds the scrollable body of a document detail screen from one loaded document and many state
 * holders owned by the caller. The class reads a few of these holders to decide what to show, such
 * as the error, banner, loading flag and the set of hidden features, and passes most of the others
 * down to child items that handle dialogs and busy flags. Content emits one LazyColumn whose items
 * follow a fixed order: messages, then either a loading placeholder or the header, then action
 * blocks, links, customer, lines, totals, payments and notes. Most blocks are gated by a mix of
 * the document's own permission flags in detail.can, the canManage and workflow flags, store
 * capabilities, and feature names listed in missingState.
 */
package com.renmefen.mobile.ui.documents

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmReceivable
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmStatus
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: every MutableState belongs to the caller, so values written by child
 * items outlive a new instance of this class. detail is a fixed snapshot taken at construction,
 * while detailState is never read here and is only handed to children. missingState holds feature
 * keys such as "accept", "cancel", "history" or "project", and each key hides only its own
 * control.
 */
internal class DocumentDetailPullToRefreshContent(
    private val detail: DocDetail?,
    private val nav: NavController,
    private val store: AuthStore,
    private val repository: DocumentRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val detailState: MutableState<DocDetail?>,
    private val context: Context,
    private val canManage: Boolean,
    private val workflow: Boolean,
    private val missingState: MutableState<Set<String>>,
    private val gedRepo: GedRepository,
    private val visibleIds: Set<String>,
    private val customersVisible: Boolean,
    private val errorState: MutableState<String?>,
    private val bannerState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val portalBusyState: MutableState<Boolean>,
    private val busyActionState: MutableState<String?>,
    private val confirmAcceptState: MutableState<Boolean>,
    private val confirmDeclineState: MutableState<Boolean>,
    private val receivingState: MutableState<Boolean>,
    private val validatingState: MutableState<Boolean>,
    private val showEditState: MutableState<Boolean>,
    private val refusingBuyingState: MutableState<Boolean>,
    private val probingSheetState: MutableState<Boolean>,
    private val showLinesState: MutableState<Boolean>,
    private val confirmUnapproveState: MutableState<Boolean>,
    private val showSendState: MutableState<Boolean>,
    private val showPayState: MutableState<Boolean>,
    private val convertingState: MutableState<Boolean>,
    private val convertMenuState: MutableState<Boolean>,
    private val partialTargetState: MutableState<Pair<String, String>?>,
    private val showDepositState: MutableState<Boolean>,
    private val invoicingFinalState: MutableState<Boolean>,
    private val confirmFinalState: MutableState<Boolean>,
    private val duplicatingState: MutableState<Boolean>,
    private val cancellingState: MutableState<Boolean>,
    private val confirmDeleteState: MutableState<Boolean>,
    private val confirmEfactureState: MutableState<Boolean>,
    private val showCoefsState: MutableState<Boolean>,
    private val openingArchiveState: MutableState<Boolean>,
    private val archivedPdfState: MutableState<GedFile?>,
    private val sharingState: MutableState<Boolean>,
    private val showHistoryState: MutableState<Boolean>,
    private val showSendLogsState: MutableState<Boolean>,
    private val createdAffaireState: MutableState<DocAffaireRef?>,
    private val followUpState: MutableState<Pair<String, String>?>,
    private val projectPickingState: MutableState<Boolean>,
    private val paymentToDeleteState: MutableState<DocPayment?>,
) {
    @Composable
    fun BoxScope.Content() {
        // Copying the property into a local val lets the null check below smart-cast detail to
        // non-null inside the LazyColumn builder lambda.
        val detail = detail

        // The bottom padding is spacing plus 32.dp, so the last card stays clear of the screen
        // edge after navigationBarsPadding.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(
                KrmTheme.spacing,
                KrmTheme.spacing,
                KrmTheme.spacing,
                KrmTheme.spacing + 32.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Error and banner come before the null check, so a failed load can still show its
            // message when there is no document.
            errorState.value?.let { error ->
                item { ErrorItem(error = error) }
            }
            bannerState.value?.let { banner ->
                item { BannerItem(message = banner) }
            }
            // With no document, the list shows only the loader, and only while loadingState is
            // true. Otherwise it holds just the error and banner items, or nothing at all.
            if (detail == null) {
                if (loadingState.value) {
                    item {
                        LoadingBlock("Chargement du document...")
                    }
                }
                // Ends the builder early, so none of the document blocks below is emitted without
                // a document.
                return@LazyColumn
            }

            item { DetailHeaderItem(detail = detail, nav = nav) }

            if (detail.isBuyingInvoice) {
                item { BuyingInvoiceItem(detail = detail) }
            }

            // Writing == true makes a null portalShareable count as not shareable, and the store
            // capability must also be present.
            if (detail.portalShareable == true && store.hasCapability("documents.portal_visibility")) {
                item {
                    PortalShareItem(
                        detail = detail,
                        repository = repository,
                        scope = scope,
                        uuid = uuid,
                        detailState = detailState,
                        context = context,
                        store = store,
                        portalBusyState = portalBusyState,
                        errorState = errorState,
                    )
                }
            }

            // Only quotes that are validated or sent can be expired. For example, an accepted
            // quote whose validUntil has passed shows no expiry notice.
            val expiredQuote = detail.type == "quote" &&
                detail.status in listOf("validated", "sent") &&
                docIsPast(detail.validUntil)
            // Overdue applies only to document types for which KrmReceivable.showsSettlement is
            // true. The date, status and amount test is left to docIsOverdue.
            val overdue = KrmReceivable.showsSettlement(detail.type) &&
                docIsOverdue(detail.dueDate, detail.status, detail.amountDue)
            if (expiredQuote || overdue) {
                item { ExpiryItem(expiredQuote = expiredQuote, detail = detail) }
            }

            val isDraft = detail.status == "draft"
            val isPayable = detail.status in listOf("validated", "sent", "partial", "overdue")
            // Buying invoices can never be sent. A null can or can.send counts as false.
            val canSend = !detail.isBuyingInvoice &&
                detail.status in listOf("validated", "sent") &&
                detail.can?.send == true
            val canPay = isPayable && detail.can?.pay == true
            // Drafts never get convert targets. A non-draft with convert permission gets the list
            // that docConvertTargets returns for its type, and that list may still be empty.
            val convertTargets = if (!isDraft && detail.can?.convert == true) {
                docConvertTargets(detail.type)
            } else {
                emptyList()
            }
            val canDuplicate = detail.can?.create == true
            val canDeposit = QuoteBillingLogic.canDeposit(detail.can, detail.quoteBilling)
            val canFinal = QuoteBillingLogic.canFinal(detail.can, detail.quoteBilling)
            // A non-null can.accept wins even when it is false. canManage is used only when can or
            // can.accept is null, and the same rule gates both accept and decline.
            val canDecide = (detail.can?.accept ?: canManage) &&
                workflow &&
                detail.type == "quote" &&
                detail.status in listOf("validated", "sent")
            // Accept and decline are hidden separately. For example, missingState {"accept"} hides
            // accept but leaves decline visible.
            val canAccept = canDecide && "accept" !in missingState.value
            val canDecline = canDecide && "decline" !in missingState.value
            // Cancel looks only at canManage and not at detail.can. It is never offered for drafts
            // or for documents already cancelled or declined.
            val canCancel = canManage &&
                "cancel" !in missingState.value &&
                !isDraft &&
                detail.status !in listOf("cancelled", "declined")
            // Delete is for drafts only. A non-null can.delete wins, otherwise the store's
            // documents.delete permission decides.
            val canDelete = workflow &&
                isDraft &&
                (detail.can?.delete ?: store.can("documents.delete")) &&
                "delete" !in missingState.value
            // The review rules live in BuyingInvoiceReview, and only the missing-key check is
            // added here.
            val canRefuseBuying = BuyingInvoiceReview.canRefuse(
                isBuyingInvoice = detail.isBuyingInvoice,
                status = detail.status,
                canManage = canManage,
            ) && "buying_refuse" !in missingState.value
            val canUnapproveBuying = BuyingInvoiceReview.canUnapprove(
                isBuyingInvoice = detail.isBuyingInvoice,
                status = detail.status,
                canManage = canManage,
            ) && "buying_unapprove" !in missingState.value
            // Receive is for non-draft, non-cancelled purchase orders. A non-null can.receive
            // wins, otherwise either can.update == true or the store's documents.update permission
            // allows it.
            val canReceive = workflow &&
                detail.type == "purchase_order" &&
                !isDraft &&
                detail.status != "cancelled" &&
                (detail.can?.receive ?: (detail.can?.update == true || store.can("documents.update"))) &&
                "receive" !in missingState.value
            // The actions block appears only if at least one action is available. The first two
            // clauses cover editing a draft, which has no flag of its own and is left to the child
            // to work out from isDraft, detail and canManage.
            if ((isDraft && detail.can?.update == true) ||
                (isDraft && detail.isBuyingInvoice && canManage) ||
                canSend ||
                canPay ||
                convertTargets.isNotEmpty() ||
                canDuplicate ||
                canDeposit ||
                canFinal ||
                canAccept ||
                canDecline ||
                canCancel ||
                canDelete ||
                canReceive ||
                canRefuseBuying ||
                canUnapproveBuying
            ) {
                item {
                    // A new helper object is built each time this item composes, and run calls its
                    // Content in place.
                    DocumentWorkflowActionsItem(
                        isDraft = isDraft,
                        detail = detail,
                        canManage = canManage,
                        repository = repository,
                        scope = scope,
                        uuid = uuid,
                        detailState = detailState,
                        store = store,
                        canRefuseBuying = canRefuseBuying,
                        controller = nav,
                        canUnapproveBuying = canUnapproveBuying,
                        canSendNow = canSend,
                        canPay = canPay,
                        convertTargets = convertTargets,
                        canDepositInvoice = canDeposit,
                        canFinalInvoice = canFinal,
                        canDuplicate = canDuplicate,
                        canAccept = canAccept,
                        canDecline = canDecline,
                        canCancel = canCancel,
                        canDelete = canDelete,
                        canReceive = canReceive,
                        busyActionState = busyActionState,
                        confirmAcceptState = confirmAcceptState,
                        confirmDeclineState = confirmDeclineState,
                        receivingState = receivingState,
                        validatingState = validatingState,
                        errorState = errorState,
                        bannerState = bannerState,
                        showEditState = showEditState,
                        refusingBuyingState = refusingBuyingState,
                        probingSheetState = probingSheetState,
                        showLinesState = showLinesState,
                        confirmUnapproveState = confirmUnapproveState,
                        showSendState = showSendState,
                        showPayState = showPayState,
                        convertingState = convertingState,
                        convertMenuState = convertMenuState,
                        partialTargetState = partialTargetState,
                        showDepositState = showDepositState,
                        invoicingFinalState = invoicingFinalState,
                        confirmFinalState = confirmFinalState,
                        duplicatingState = duplicatingState,
                        cancellingState = cancellingState,
                        confirmDeleteState = confirmDeleteState,
                    ).run { Content() }
                }
            }

            // The secondary actions block is shown for every loaded document, whatever the flags
            // above say.
            item {
                DocumentDetailActions(
                    nav = nav,
                    uuid = uuid,
                    detail = detail,
                    canManage = canManage,
                    isDraft = isDraft,
                    store = store,
                    gedRepo = gedRepo,
                    scope = scope,
                    context = context,
                    missing = missingState,
                    busyAction = busyActionState,
                    confirmEfacture = confirmEfactureState,
                    showCoefs = showCoefsState,
                    openingArchive = openingArchiveState,
                    archivedPdf = archivedPdfState,
                    error = errorState,
                    sharing = sharingState,
                )
            }

            item { DocumentInfoItem(uuid = uuid, detail = detail) }

            // History and send logs are gated separately, and one card holds both. It is shown
            // when either one is allowed.
            val canHist = workflow && "history" !in missingState.value
            val canSends = workflow && "sends" !in missingState.value
            if (canHist || canSends) {
                item {
                    HistoryItem(
                        canHist = canHist,
                        canSends = canSends,
                        showHistory = showHistoryState,
                        showSendLogs = showSendLogsState,
                    )
                }
            }

            // A created affaire without a uuid shows nothing, because the link item needs an id to
            // navigate to.
            createdAffaireState.value?.let { created ->
                val affaireUuid = created.uuid
                if (affaireUuid != null) {
                    item {
                        AffaireLinkItem(
                            created = created,
                            affaires = visibleIds,
                            nav = nav,
                            uuid = affaireUuid,
                        )
                    }
                }
            }

            // Inside this lambda the destructured uuid hides the class's document uuid and refers
            // to the follow-up target.
            followUpState.value?.let { (uuid, label) ->
                item { FollowUpItem(uuid = uuid, nav = nav, label = label) }
            }

            // Rows are collected in a fixed order: affaires, then the project, then linked
            // documents. Affaires and linked documents without a uuid are skipped.
            val linkRows = buildList {
                detail.affaires.orEmpty().forEach { affaire ->
                    val affaireUuid = affaire.uuid ?: return@forEach
                    // Code and name are joined with " · " after nulls are dropped, and the
                    // fallback label is used only when both are null. Blank strings are kept, so a
                    // code of "" with a name of "X" gives " · X".
                    add(
                        DocLinkRowUi(
                            icon = Icons.Filled.Construction,
                            text = listOfNotNull(
                                affaire.code,
                                affaire.name,
                            ).joinToString(" · ").ifBlank { "Affaire" },
                            sub = "Affaire",
                            onClick = {
                                if ("affaires" in visibleIds) {
                                    // The row is always shown, but tapping it does nothing unless
                                    // "affaires" is in visibleIds.
                                    nav.navigate("affaires/$affaireUuid")
                                }
                            },
                        )
                    )
                }
                // The project row is added even when project.uuid is null. Tapping it then does
                // nothing, just as it does when "projects" is not visible.
                detail.project?.let { project ->
                    add(
                        DocLinkRowUi(
                            icon = Icons.Filled.AccountTree,
                            text = listOfNotNull(
                                project.code,
                                project.name,
                            ).joinToString(" · ").ifBlank { "Projet" },
                            sub = "Projet",
                            onClick = {
                                if ("projects" in visibleIds && project.uuid != null) {
                                    nav.navigate("projects/${project.uuid}")
                                }
                            },
                        )
                    )
                }
                detail.links.orEmpty().forEach { link ->
                    val linkUuid = link.uuid ?: return@forEach
                    // A null or blank number shows as "(brouillon)". For example, an invoice link
                    // with number "F-12" reads as its type label followed by "F-12".
                    val typeLabel = documentTypeLabel(link.type)
                    // Only direction "source" reads as "d'origine". Any other value, null
                    // included, reads as "issu de ce document", and null parts of the subtitle are
                    // dropped before the join.
                    add(
                        DocLinkRowUi(
                            icon = Icons.Filled.Link,
                            text = "$typeLabel ${link.number?.takeIf { it.isNotBlank() } ?: "(brouillon)"}",
                            sub = listOfNotNull(
                                if (link.direction == "source") "d'origine" else "issu de ce document",
                                KrmStatus.label(link.status),
                                docFmtDate(link.date),
                                docFmtMoney(link.totalTtc, detail.currency),
                            ).joinToString(" · "),
                            onClick = { nav.navigate("documents/$linkUuid") },
                        )
                    )
                }
            }
            // The links card is emitted only when at least one row made it through the uuid
            // filters.
            if (linkRows.isNotEmpty()) {
                item { LinkRowsItem(rows = linkRows) }
            }

            // Édition du projet rattaché.
            if (workflow &&
                "project" !in missingState.value &&
                (detail.can?.project ?: (detail.can?.update == true || store.can("documents.update")))
            ) {
                // The project picker uses the same fallback as receive: a non-null can.project
                // wins, otherwise can.update == true or the store's documents.update permission
                // allows it.
                item {
                    ProjectPickerItem(detail = detail, picking = projectPickingState)
                }
            }

            // A non-blank name from customerDetails comes first, then the customer field, and null
            // when both are blank. The card still shows if an email or phone is non-null, even a
            // blank one.
            val customerName = detail.customerDetails?.name?.takeIf { it.isNotBlank() }
                ?: detail.customer?.takeIf { it.isNotBlank() }
            if (customerName != null ||
                detail.customerDetails?.email != null ||
                detail.customerDetails?.phone != null
            ) {
                item {
                    CustomerItem(
                        customerName = customerName,
                        customerDetails = detail.customerDetails,
                        nav = nav,
                        customersVisible = customersVisible,
                        context = context,
                    )
                }
            }

            item { SummaryItem(detail = detail) }

            // A null line list is treated as empty, and the lines card is skipped in that case.
            val lines = detail.lines.orEmpty()
            if (lines.isNotEmpty()) {
                item { LinesItem(lines = lines, detail = detail) }
            }

            // Summary and totals are shown for every loaded document, even one with no lines.
            item { TotalsItem(detail = detail) }

            // The payments card is shown only when payments exist. It gets missingState and
            // paymentToDeleteState so it can gate and stage deletions.
            val payments = detail.payments.orEmpty()
            if (payments.isNotEmpty()) {
                item {
                    PaymentsItem(
                        payments = payments,
                        d = detail,
                        canManage = canManage,
                        missing = missingState,
                        gedRepo = gedRepo,
                        scope = scope,
                        store = store,
                        openingArchive = openingArchiveState,
                        archivedPdf = archivedPdfState,
                        error = errorState,
                        paymentToDelete = paymentToDeleteState,
                    )
                }
            }

            // Blank notes are treated the same as missing ones.
            detail.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                item { NotesItem(notes = notes) }
            }

            // Only null is dropped from the payment terms. For example, 30 days gives "Paiement à
            // 30 jours", and 0 still gives "Paiement à 0 jours", while blank terms and footer
            // texts are dropped.
            val termBits = listOfNotNull(
                detail.paymentTermsDays?.let { "Paiement à $it jours" },
                detail.termsAndConditions?.takeIf { it.isNotBlank() },
                detail.footerText?.takeIf { it.isNotBlank() },
            )
            if (termBits.isNotEmpty()) {
                item { TermsItem(termBits = termBits) }
            }
            // Internal notes come last and are skipped when they are blank.
            detail.internalNotes?.takeIf { it.isNotBlank() }?.let { internalNotes ->
                item { InternalNotesItem(notes = internalNotes) }
            }
        }
    }
}
