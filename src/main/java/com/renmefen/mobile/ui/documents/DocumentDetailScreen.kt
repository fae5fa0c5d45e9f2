/*
 * Shows one commercial document loaded by uuid and runs its workflow actions from a large set of
 * remembered MutableState flags, all reset when uuid changes. The screen builds a content object
 * from these states and places it in a pull-to-refresh box. Controls inside that content set
 * flags, and the composable then opens the matching dialog or sheet below it. Server calls go
 * through helpers such as act, validate or duplicate. Each sets a busy flag, clears the error and
 * launches on the screen's scope. It then writes the new detail or a French message back into the
 * states, and finally releases the flag. A key added to missingState records an action whose
 * server route is absent.
 */
package com.renmefen.mobile.ui.documents

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.shell.ModuleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fiche d'un document commercial : en-tête, actions, lignes, totaux, règlements,
 * et les feuilles/dialogues ouverts par les actions.
 */
@Composable
fun DocumentDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no session the composable returns before remembering anything, so nothing renders and
    // no load starts.
    val session = store.session ?: return
    // The repositories are rebuilt only when the session object changes, and they are then passed
    // to the load effect and the action helpers.
    val repository = remember(session) { DocumentRepository(session) }
    val extras = remember(session) { DocumentExtrasRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    // Computed once per store instance. The content receives the whole set plus a Boolean saying
    // whether "customers" is in it.
    val visibleIds = remember(store) { ModuleRegistry.visible(store).map { it.id }.toSet() }

    // Every state below is keyed on uuid, so a different uuid starts over with no detail, loading
    // at true and every flag cleared.
    val detailState = remember(uuid) { mutableStateOf<DocDetail?>(null) }
    val errorState = remember(uuid) { mutableStateOf<String?>(null) }
    val bannerState = remember(uuid) { mutableStateOf<String?>(null) }
    // Starts at true so the spinner shows before the first load finishes.
    val loadingState = remember(uuid) { mutableStateOf(true) }
    val refreshingState = remember(uuid) { mutableStateOf(false) }
    // Actions dont la route manque côté serveur : masquées ensuite.
    val missingState = remember(uuid) { mutableStateOf<Set<String>>(emptySet()) }
    val busyActionState = remember(uuid) { mutableStateOf<String?>(null) }
    val portalBusyState = remember(uuid) { mutableStateOf(false) }
    val confirmAcceptState = remember(uuid) { mutableStateOf(false) }
    val confirmDeclineState = remember(uuid) { mutableStateOf(false) }
    val receivingState = remember(uuid) { mutableStateOf(false) }
    val validatingState = remember(uuid) { mutableStateOf(false) }
    val showEditState = remember(uuid) { mutableStateOf(false) }
    val refusingBuyingState = remember(uuid) { mutableStateOf(false) }
    val probingSheetState = remember(uuid) { mutableStateOf(false) }
    val showLinesState = remember(uuid) { mutableStateOf(false) }
    val confirmUnapproveState = remember(uuid) { mutableStateOf(false) }
    val showSendState = remember(uuid) { mutableStateOf(false) }
    val showPayState = remember(uuid) { mutableStateOf(false) }
    val convertingState = remember(uuid) { mutableStateOf(false) }
    val convertMenuState = remember(uuid) { mutableStateOf(false) }
    // A non-null pair opens the line-by-line conversion sheet for that target, and null closes it.
    val partialTargetState = remember(uuid) { mutableStateOf<Pair<String, String>?>(null) }
    val showDepositState = remember(uuid) { mutableStateOf(false) }
    val invoicingFinalState = remember(uuid) { mutableStateOf(false) }
    val confirmFinalState = remember(uuid) { mutableStateOf(false) }
    val duplicatingState = remember(uuid) { mutableStateOf(false) }
    val cancellingState = remember(uuid) { mutableStateOf(false) }
    val confirmDeleteState = remember(uuid) { mutableStateOf(false) }
    val confirmEfactureState = remember(uuid) { mutableStateOf(false) }
    val showCoefsState = remember(uuid) { mutableStateOf(false) }
    val openingArchiveState = remember(uuid) { mutableStateOf(false) }
    val archivedPdfState = remember(uuid) { mutableStateOf<GedFile?>(null) }
    val sharingState = remember(uuid) { mutableStateOf(false) }
    val showHistoryState = remember(uuid) { mutableStateOf(false) }
    val showSendLogsState = remember(uuid) { mutableStateOf(false) }
    val createdAffaireState = remember(uuid) { mutableStateOf<DocAffaireRef?>(null) }
    // Holds the uuid of an invoice just created from this document with its display label, for
    // example "Facture de solde" followed by its number.
    val followUpState = remember(uuid) { mutableStateOf<Pair<String, String>?>(null) }
    val projectPickingState = remember(uuid) { mutableStateOf(false) }
    val paymentToDeleteState = remember(uuid) { mutableStateOf<DocPayment?>(null) }

    // Runs on first composition and again whenever the repository (that is, the session) or uuid
    // changes.
    LaunchedEffect(repository, uuid) {
        loadDetail(repository, uuid, store, errorState, detailState, loadingState)
    }
    // Les coefficients se règlent dans la feuille de chiffrage du document.
    LaunchedEffect(showCoefsState.value) {
        // The flag is cleared before navigating. The effect then relaunches with false and does
        // nothing, so a set flag leads to exactly one navigation.
        if (showCoefsState.value) {
            showCoefsState.value = false
            nav.navigate("documents/$uuid/chiffrage")
        }
    }

    val detail = detailState.value
    // Passes the document's own manage flag (null until the detail loads) and the store's
    // documents.manage permission to CanRule.resolve.
    val canManage = CanRule.resolve(detail?.can?.manage, store.can("documents.manage"))
    val workflow = store.hasCapabilityOrUnknown("documents.workflow")
    // Every state is passed by position, so the argument order here must match the parameter order
    // of DocumentDetailPullToRefreshContent.
    val content = DocumentDetailPullToRefreshContent(
        detail, nav, store, repository, scope, uuid, detailState, context, canManage, workflow,
        missingState, gedRepo, visibleIds, "customers" in visibleIds, errorState, bannerState,
        loadingState, portalBusyState, busyActionState, confirmAcceptState, confirmDeclineState,
        receivingState, validatingState, showEditState, refusingBuyingState, probingSheetState,
        showLinesState, confirmUnapproveState, showSendState, showPayState, convertingState,
        convertMenuState, partialTargetState, showDepositState, invoicingFinalState, confirmFinalState,
        duplicatingState, cancellingState, confirmDeleteState, confirmEfactureState, showCoefsState,
        openingArchiveState, archivedPdfState, sharingState, showHistoryState, showSendLogsState,
        createdAffaireState, followUpState, projectPickingState, paymentToDeleteState,
    )

    // The title reads "Document" until a detail is loaded, then the type label followed by the
    // number.
    KrmScaffold(
        title = detail?.let { "${it.displayTypeLabel} ${it.displayNumber}" } ?: "Document",
        onBack = { nav.popBackStack() },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshingState.value,
            onRefresh = {
                scope.launch {
                    // The box's refresh indicator follows refreshingState, which this call is
                    // handed and drives.
                    refreshDetail(refreshingState, repository, uuid, store, errorState, detailState, loadingState)
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            with(content) { Content() }
        }
    }

    // The dialogs and sheets below all need a loaded detail. Until the first successful load none
    // of them is composed, even when its flag is set.
    val d = detail ?: return
    // Closes the given sheet and records its key. For example, ("receive", receivingState) hides
    // the receive sheet and adds "receive" to missingState.
    val onRouteMissing: (String, MutableState<Boolean>) -> Unit = { key, open ->
        open.value = false
        missingState.value = missingState.value + key
    }

    // Accept and decline share one dialog. If both flags are set, accept wins, and it also picks
    // the wording and the action key passed to act.
    if (confirmAcceptState.value || confirmDeclineState.value) {
        val accept = confirmAcceptState.value
        DocConfirmDialog(
            title = if (accept) "Marquer le devis accepté ?" else "Marquer le devis refusé ?",
            text = if (accept) "Le client a accepté ce devis." else "Le client a refusé ce devis.",
            confirm = if (accept) "Accepté" else "Refusé",
            onDismiss = { confirmAcceptState.value = false; confirmDeclineState.value = false },
            onConfirm = {
                confirmAcceptState.value = false; confirmDeclineState.value = false
                act(repository, scope, busyActionState, store, errorState, bannerState, missingState,
                    if (accept) "accept" else "decline") { r ->
                    val updated = if (accept) r.accept(uuid) else r.decline(uuid)
                    detailState.value = updated
                    // Only an acceptance records the affaire that comes back with the updated
                    // detail.
                    if (accept) createdAffaireState.value = updated.affaire
                    bannerState.value = if (accept) "Devis accepté." else "Devis refusé."
                }
            },
        )
    }
    // The sheet makes its own call. On success it hands back the new detail, which replaces the
    // shown one.
    if (receivingState.value) {
        DocReceiveSheet(
            uuid = uuid,
            onDismiss = { receivingState.value = false },
            onRouteMissing = { onRouteMissing("receive", receivingState) },
            onDone = { detailState.value = it; receivingState.value = false; bannerState.value = "Réception enregistrée." },
        )
    }
    if (showEditState.value) {
        // The edit sheet returns the saved detail, which replaces the shown one and closes the
        // sheet.
        DocumentEditSheet(d, { showEditState.value = false }) { detailState.value = it; showEditState.value = false }
    }
    if (refusingBuyingState.value) {
        BuyingRefuseDialog(onDismiss = { refusingBuyingState.value = false }) { reason ->
            refusingBuyingState.value = false
            // The flag is cleared before the call starts, so the dialog closes at once while
            // busyActionState marks "buying_refuse" as running.
            act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "buying_refuse") { r ->
                val res = r.refuseBuying(uuid, reason)
                detailState.value = res.detail
                // A message from the server takes precedence over the local fallback text.
                bannerState.value = res.message ?: "Facture refusée."
            }
        }
    }
    if (confirmUnapproveState.value) {
        BuyingUnapproveDialog(onDismiss = { confirmUnapproveState.value = false }) {
            confirmUnapproveState.value = false
            act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "buying_unapprove") { r ->
                val res = r.unapproveBuying(uuid)
                detailState.value = res.detail
                // Same pattern as the refusal: the server's message, or the fallback when it is
                // null.
                bannerState.value = res.message ?: "Facture repassée en brouillon."
            }
        }
    }
    // The lines editor starts from the current lines (empty when null) and receives updatedAt
    // along with them.
    if (showLinesState.value) {
        DocumentLinesSheet(
            uuid = uuid,
            initial = d.lines.orEmpty(),
            currency = d.currency,
            onDismiss = { showLinesState.value = false },
            onSaved = { detailState.value = it; showLinesState.value = false },
            updatedAt = d.updatedAt,
        )
    }
    if (showSendState.value) {
        // The customer uuid is null when the document has no customer details.
        DocumentSendSheet(
            uuid = uuid,
            docTitle = "${d.displayTypeLabel} ${d.displayNumber}",
            customerUuid = d.customerDetails?.uuid,
            onDismiss = { showSendState.value = false },
            onSent = { detailState.value = it; showSendState.value = false; bannerState.value = "Document envoyé." },
        )
    }
    if (showPayState.value) {
        DocumentPaymentSheet(d, { showPayState.value = false }) {
            detailState.value = it; showPayState.value = false; bannerState.value = "Paiement enregistré."
        }
    }
    // On completion the sheet hands back the converted document, and the screen navigates to it.
    partialTargetState.value?.let { target ->
        DocConvertLinesSheet(d, target, { partialTargetState.value = null }) {
            partialTargetState.value = null
            navigateToConverted(nav, it)
        }
    }
    if (showDepositState.value) {
        // The callback returns the new deposit invoice, not this document, so this document is
        // reloaded rather than replaced.
        DocumentDepositSheet(d, { showDepositState.value = false }) { invoice, message ->
            showDepositState.value = false
            followUpState.value = invoice.uuid to "Facture d'acompte ${invoice.displayNumber}"
            bannerState.value = message ?: "Facture d'acompte créée."
            scope.launch { loadDetail(repository, uuid, store, errorState, detailState, loadingState) }
        }
    }
    // Creating the final invoice uses its own flag instead of act. Any failure, including an
    // absent route, shows as error text and hides nothing.
    if (confirmFinalState.value) {
        DocConfirmDialog(
            title = "Créer la facture de solde ?",
            text = "La facture de solde reprend le devis, déduction faite des acomptes.",
            confirm = "Créer",
            onDismiss = { confirmFinalState.value = false },
            onConfirm = {
                confirmFinalState.value = false
                invoicingFinalState.value = true
                errorState.value = null
                scope.launch {
                    try {
                        // The repository returns the created invoice with an optional server
                        // message.
                        val (invoice, message) = repository.finalInvoice(uuid)
                        followUpState.value = invoice.uuid to "Facture de solde ${invoice.displayNumber}"
                        bannerState.value = message ?: "Facture de solde créée."
                        // The reload runs only after the invoice was created, so this document
                        // then shows the updated state.
                        loadDetail(repository, uuid, store, errorState, detailState, loadingState)
                    } catch (e: Exception) {
                        errorState.value = store.errorText(e)
                    }
                    // Reached after success or after any caught exception, so the busy flag is
                    // always released.
                    invoicingFinalState.value = false
                }
            },
        )
    }
    if (cancellingState.value) {
        // The dialog is told whether the document is an invoice. The reason it returns is sent
        // with the cancel call.
        DocCancelDialog(d.type == "invoice", { cancellingState.value = false }) { reason ->
            cancellingState.value = false
            act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "cancel") { r ->
                detailState.value = r.cancel(uuid, reason)
                bannerState.value = "Document annulé."
            }
        }
    }
    // The confirm button is its own composable. It receives navigation, the busy and error states
    // and the delete flag, and it closes the dialog itself.
    if (confirmDeleteState.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteState.value = false },
            title = { Text("Supprimer ce brouillon ?") },
            text = { Text("Le brouillon est supprimé définitivement.") },
            confirmButton = {
                DeleteConfirmButton(repository, scope, missingState, store, uuid, nav, confirmDeleteState,
                    busyActionState, errorState, bannerState)
            },
            dismissButton = { TextButton(onClick = { confirmDeleteState.value = false }) { Text("Retour") } },
        )
    }
    if (confirmEfactureState.value) {
        DocConfirmDialog(
            title = "Envoyer en e-facturation ?",
            text = "La facture est transmise à la plateforme de dématérialisation.",
            confirm = "Envoyer",
            onDismiss = { confirmEfactureState.value = false },
            onConfirm = {
                confirmEfactureState.value = false
                act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "efacture") {
                    // This block ignores the repository that act passes in and uses extras
                    // instead. A route-missing error still hides the "efacture" action through
                    // act.
                    submitEfacture(extras, uuid, detailState, bannerState)
                }
            },
        )
    }
    if (showHistoryState.value) {
        DocHistorySheet(uuid, { showHistoryState.value = false }) { onRouteMissing("history", showHistoryState) }
    }
    if (showSendLogsState.value) {
        DocSendLogsSheet(
            uuid = uuid,
            canManage = canManage,
            onDismiss = { showSendLogsState.value = false },
            onChanged = { scope.launch { loadDetail(repository, uuid, store, errorState, detailState, loadingState) } },
            onRouteMissing = { onRouteMissing("sends", showSendLogsState) },
        )
    }
    if (projectPickingState.value) {
        // The picker opens on the currently linked project. The chosen hit is linked through
        // extras under the "project" action key.
        DocProjectPickerSheet(d.project, { projectPickingState.value = false }) { hit ->
            projectPickingState.value = false
            act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "project") {
                linkProject(extras, uuid, hit, detailState, bannerState)
            }
        }
    }
    // A payment without an id only closes the dialog, and nothing is sent. Otherwise the
    // purchase-invoice flag is passed with the payment id to cancelPayment.
    paymentToDeleteState.value?.let { p ->
        DocConfirmDialog(
            title = "Annuler ce règlement ?",
            text = "Une écriture d'annulation est enregistrée.",
            confirm = "Annuler le règlement",
            onDismiss = { paymentToDeleteState.value = null },
            onConfirm = {
                paymentToDeleteState.value = null
                val pid = p.id ?: return@DocConfirmDialog
                act(repository, scope, busyActionState, store, errorState, bannerState, missingState, "payment_delete") { r ->
                    cancelPayment(r, d.isBuyingInvoice, uuid, pid, detailState, bannerState)
                }
            },
        )
    }
    // A non-null file, set by openArchivedPdf, opens the viewer. Dismissing it clears the state.
    archivedPdfState.value?.let { f ->
        GedViewerDialog(file = f, onDismiss = { archivedPdfState.value = null })
    }
}

/** Dialogue de confirmation simple (titre, texte, bouton d'action, retour). */
@Composable
private fun DocConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside the dialog and the "Retour" button both call onDismiss, so the caller resets
    // one flag for both.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Retour") } },
    )
}

/** Chargement du document ; le spinner ne s'affiche que tant qu'aucun détail n'est là. */
internal suspend fun load(
    repo: DocumentRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<DocDetail?>,
    loading: MutableState<Boolean>,
) {
    // Loading is true only when no detail is shown yet. The first load gives true, while a reload
    // after success gives false, so the current content stays visible during the reload.
    loading.value = detail.value == null
    error.value = null
    try {
        detail.value = repo.detail(uuid)
    } catch (e: Exception) {
        // On failure the previous detail is kept, and only the error text changes.
        error.value = store.errorText(e)
    }
    // Reset whether the call succeeded or failed.
    loading.value = false
}

/**
 * Action de workflow : marque [key] en cours, exécute [block] ; une route absente
 * côté serveur masque ensuite l'action, toute autre erreur s'affiche.
 */
internal fun act(
    repo: DocumentRepository,
    scope: CoroutineScope,
    busyAction: MutableState<String?>,
    store: AuthStore,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    missing: MutableState<Set<String>>,
    key: String,
    block: suspend (DocumentRepository) -> Unit,
) {
    // The busy key is set synchronously, before the coroutine starts, so the matching control can
    // show progress on the next frame.
    busyAction.value = key
    error.value = null
    // The banner from any earlier action is cleared so it does not sit next to this action's
    // result.
    banner.value = null
    scope.launch {
        try {
            block(repo)
        } catch (e: Exception) {
            // An absent route adds the key to the set without showing any error, for example
            // "payment_delete". Because this is a set, adding a key twice has no effect. Every
            // other exception becomes the store's error text.
            if (e is ApiException && e.isRouteMissing) missing.value = missing.value + key
            else error.value = store.errorText(e)
        }
        // Cleared after success or failure.
        busyAction.value = null
    }
}

/** Validation du brouillon (numérotation, PDF). */
internal fun validate(
    repository: DocumentRepository,
    scope: CoroutineScope,
    validating: MutableState<Boolean>,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<DocDetail?>,
    banner: MutableState<String?>,
) {
    // Uses its own validating flag, not busyAction. A failure never hides the action.
    validating.value = true
    error.value = null
    scope.launch {
        try {
            // The validated detail returned by the server replaces the shown one.
            detail.value = repository.validate(uuid)
            banner.value = "Document validé."
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        validating.value = false
    }
}

/** Approbation d'une facture d'achat en brouillon. */
internal fun approveBuying(
    repository: DocumentRepository,
    scope: CoroutineScope,
    validating: MutableState<Boolean>,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<DocDetail?>,
    banner: MutableState<String?>,
) {
    // Shares the validating flag with validate, so both show the same progress state.
    validating.value = true
    error.value = null
    scope.launch {
        try {
            val res = repository.approveBuying(uuid)
            detail.value = res.detail
            // The server's message is preferred, and the fallback is used only when it is null.
            banner.value = res.message ?: "Facture approuvée."
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        validating.value = false
    }
}

/** Duplique le document puis ouvre la copie. */
internal fun duplicate(
    repository: DocumentRepository,
    scope: CoroutineScope,
    duplicating: MutableState<Boolean>,
    uuid: String,
    nav: NavController,
    store: AuthStore,
    error: MutableState<String?>,
) {
    duplicating.value = true
    error.value = null
    scope.launch {
        try {
            // The copy returned by the repository is opened at once, while this screen stays on
            // the back stack.
            navigateToConverted(nav, repository.duplicate(uuid))
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        duplicating.value = false
    }
}

/**
 * Édition des lignes : la feuille de chiffrage quand le document en a une,
 * sinon l'éditeur de lignes sur un détail rechargé (updated_at à jour).
 */
internal fun openLines(
    repository: DocumentRepository,
    nav: NavController,
    uuid: String,
    scope: CoroutineScope,
    detail: MutableState<DocDetail?>,
    probing: MutableState<Boolean>,
    store: AuthStore,
    error: MutableState<String?>,
    showLines: MutableState<Boolean>,
) {
    // The probing flag covers the server check, and the reload when there is one, so the control
    // shows progress until the choice is made.
    probing.value = true
    error.value = null
    scope.launch {
        try {
            if (repository.sheetAvailable(uuid)) {
                nav.navigate("documents/$uuid/chiffrage")
            } else {
                // The detail is replaced before showLines is set, so the sheet composes with the
                // reloaded lines and updatedAt.
                detail.value = repository.detail(uuid)
                showLines.value = true
            }
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        probing.value = false
    }
}

/** Ouvre le document issu d'une conversion (ou d'une duplication). */
internal fun navigateToConverted(nav: NavController, doc: DocDetail) {
    // Pushes the route "documents/{uuid}" for the given document onto the navigation stack.
    nav.navigate("documents/${doc.uuid}")
}

/** Ouvre un fichier de la GED (PDF archivé, justificatif) dans la visionneuse. */
internal fun openArchivedPdf(
    gedRepo: GedRepository,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    store: AuthStore,
    archivedPdf: MutableState<GedFile?>,
    error: MutableState<String?>,
    mediaUuid: String,
) {
    // The opening flag covers the fetch only. The viewer itself appears when archivedPdf becomes
    // non-null.
    opening.value = true
    scope.launch {
        try {
            archivedPdf.value = gedRepo.file(mediaUuid)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        opening.value = false
    }
}

/** Crée un lien public vers le PDF archivé et l'ouvre dans le partage Android. */
internal fun sharePdfLink(
    gedRepo: GedRepository,
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    context: Context,
    store: AuthStore,
    error: MutableState<String?>,
    mediaUuid: String,
    label: String,
) {
    sharing.value = true
    scope.launch {
        try {
            // Asks for a link covering this single media uuid, with an empty second list and the
            // label.
            val link = gedRepo.createShareLink(listOf(mediaUuid), emptyList(), label)
            // A plain-text ACTION_SEND carrying the label as the subject and the link URL as the
            // text.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, label)
                putExtra(Intent.EXTRA_TEXT, link.url)
            }
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an
            // Activity.
            context.startActivity(Intent.createChooser(send, "Partager le lien").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        sharing.value = false
    }
}

/** Conversions ventilées ligne à ligne : documents de vente d'une même famille. */
internal object PartialConversions {
    /**
     * Only these four sales types belong to the family. "credit_note", for example, does not.
     */
    private val FAMILY = setOf("quote", "proforma", "invoice", "delivery_note")

    /**
     * A null type is not in the set, so it gives false.
     */
    fun isFamily(type: String?): Boolean = type in FAMILY
}
