/*
 * Builds the action buttons of a document detail screen inside one lazy list item. Each button or
 * group shows only when its flag, computed by the caller, is true. Most buttons do no work here:
 * they set a MutableState owned by the caller, which opens a confirmation dialog, sheet or form.
 * Approve, validate, line editing, duplication and conversion start their work directly, through
 * helper functions or the repository in the given coroutine scope. Button labels and spinners read
 * shared progress state: the string key in busyActionState, or one of the per-action booleans.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every flag is fixed at construction, and every MutableState belongs
 * to the caller, so writes made here trigger recomposition wherever those states are read. Apart
 * from the flags, only detail.isBuyingInvoice, detail.can and detail.type are checked again here.
 */
internal class DocumentWorkflowActionsItem(
    private val canAccept: Boolean,
    private val canDecline: Boolean,
    private val canReceive: Boolean,
    private val isDraft: Boolean,
    private val detail: DocDetail,
    private val canManage: Boolean,
    private val repository: DocumentRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val detailState: MutableState<DocDetail?>,
    private val store: AuthStore,
    private val canRefuseBuying: Boolean,
    private val controller: NavController,
    private val canUnapproveBuying: Boolean,
    private val canSendNow: Boolean,
    private val canPay: Boolean,
    private val convertTargets: List<Pair<String, String>>,
    private val canDepositInvoice: Boolean,
    private val canFinalInvoice: Boolean,
    private val canDuplicate: Boolean,
    private val canCancel: Boolean,
    private val canDelete: Boolean,
    private val busyActionState: MutableState<String?>,
    private val confirmAcceptState: MutableState<Boolean>,
    private val confirmDeclineState: MutableState<Boolean>,
    private val receivingState: MutableState<Boolean>,
    private val validatingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val bannerState: MutableState<String?>,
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
) {
  // As an extension of LazyItemScope, it can only be called from inside a lazy list item.
  @Composable
  fun LazyItemScope.Content() {
          // The blocks always appear in this fixed order with 8 dp between them; any block whose
          // flag is false takes no space.
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Réponse client : accepter / refuser, après confirmation.
            if (canAccept || canDecline) {
              // Each button gets weight(1f), so two buttons split the row evenly and a single one
              // fills it.
              Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
              ) {
                // The accept label becomes "…" with a spinner only while busyActionState holds the
                // key "accept".
                if (canAccept) {
                  // The click only asks for confirmation; no request is sent from this button.
                  KrmPrimaryButton(
                    text = if (busyActionState.value == "accept") "…" else "Accepté",
                    icon = Icons.Filled.ThumbUp,
                    loading = busyActionState.value == "accept",
                    modifier = Modifier.weight(1f),
                    onClick = { confirmAcceptState.value = true },
                  )
                }
                // Unlike accept, decline shows no spinner; only its label changes while
                // busyActionState is "decline".
                if (canDecline) {
                  KrmSecondaryButton(
                    text = if (busyActionState.value == "decline") "…" else "Refusé",
                    icon = Icons.Filled.ThumbDown,
                    modifier = Modifier.weight(1f),
                    onClick = { confirmDeclineState.value = true },
                  )
                }
              }
            }

            // Réceptionner la livraison.
            if (canReceive) {
              // Only sets receivingState; this button never shows progress.
              KrmPrimaryButton(
                text = "Réceptionner la livraison",
                icon = Icons.Filled.LocalShipping,
                onClick = { receivingState.value = true },
              )
            }

            // Facture d'achat en brouillon : approuver, modifier l'en-tête,
            // refuser. Prime sur le bloc brouillon générique.
            if (isDraft && detail.isBuyingInvoice && canManage) {
              // Uses validatingState, the same flag as the generic "Valider" button, but the
              // if/else if makes the two branches exclusive, so only one of these buttons shows at
              // a time.
              KrmPrimaryButton(
                text = if (validatingState.value) "Approbation…" else "Approuver l'entrée",
                icon = Icons.Filled.CheckCircle,
                loading = validatingState.value,
                onClick = {
                  approveBuying(
                    repository,
                    scope,
                    validatingState,
                    uuid,
                    store,
                    errorState,
                    detailState,
                    bannerState,
                  )
                },
              )
              // Writes the same showEditState as the header button in the generic draft branch, so
              // both open the same editor.
              KrmSecondaryButton(
                text = "Modifier l'en-tête",
                icon = Icons.Filled.Edit,
                onClick = { showEditState.value = true },
              )
              // The label reads busyActionState "buying_refuse", while the click writes
              // refusingBuyingState, a different state.
              if (canRefuseBuying) {
                KrmSecondaryButton(
                  text = if (busyActionState.value == "buying_refuse") "Refus…" else "Refuser",
                  icon = Icons.Filled.Block,
                  accent = KrmTheme.danger,
                  onClick = { refusingBuyingState.value = true },
                )
              }
            } else if (isDraft) {
              // Brouillon modifiable (`can.update`) : valider, éditer les
              // lignes, modifier l'en-tête.
              if (detail.can?.update == true) {
                // All three draft buttons need detail.can?.update to be exactly true. If can is
                // null or update is false, the draft block shows nothing.
                KrmPrimaryButton(
                  text = if (validatingState.value) "Validation…" else "Valider le document",
                  icon = Icons.Filled.CheckCircle,
                  loading = validatingState.value,
                  onClick = {
                    validate(
                      repository,
                      scope,
                      validatingState,
                      uuid,
                      store,
                      errorState,
                      detailState,
                      bannerState,
                    )
                  },
                )
                // Éditer les lignes du brouillon.
                KrmSecondaryButton(
                  text = if (probingSheetState.value) "Ouverture…" else "Éditer les lignes",
                  icon = Icons.AutoMirrored.Filled.ViewList,
                  onClick = {
                    openLines(
                      repository,
                      controller,
                      uuid,
                      scope,
                      detailState,
                      probingSheetState,
                      store,
                      errorState,
                      showLinesState,
                    )
                  },
                )
                // Modifier l'en-tête du brouillon.
                KrmSecondaryButton(
                  text = "Modifier l'en-tête",
                  icon = Icons.Filled.Edit,
                  onClick = { showEditState.value = true },
                )
              }
            }

            // Repasser une entrée approuvée en brouillon, après confirmation.
            if (canUnapproveBuying) {
              // Only asks for confirmation; the label tracks the "buying_unapprove" key in
              // busyActionState.
              KrmSecondaryButton(
                text = if (busyActionState.value == "buying_unapprove") "Retour en brouillon…" else "Repasser en brouillon",
                icon = Icons.AutoMirrored.Filled.Undo,
                onClick = { confirmUnapproveState.value = true },
              )
            }

            // Envoyer le document par e-mail.
            if (canSendNow) {
              // Only opens the send form through showSendState.
              KrmPrimaryButton(
                text = "Envoyer par e-mail",
                icon = Icons.Filled.Email,
                onClick = { showSendState.value = true },
              )
            }

            // Enregistrer un paiement.
            if (canPay) {
              // Only opens the payment form through showPayState.
              KrmSecondaryButton(
                text = "Enregistrer un paiement",
                icon = Icons.Filled.Payments,
                onClick = { showPayState.value = true },
              )
            }

            // Convertir ce document vers un type cible autorisé (menu
            // « Convertir… »). Liste vide => pas de bouton.
            if (convertTargets.isNotEmpty()) {
              // The Box anchors the dropdown to the button's top-left corner, so the menu opens
              // over the button.
              Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                // Clicks are ignored while a conversion is running, so the menu can't reopen
                // before the current conversion finishes.
                KrmSecondaryButton(
                  text = if (convertingState.value) "Conversion…" else "Convertir…",
                  icon = Icons.Filled.SwapHoriz,
                  onClick = { if (!convertingState.value) convertMenuState.value = true },
                )
                // Open and close state is kept in convertMenuState; tapping outside the menu
                // closes it.
                DropdownMenu(
                  expanded = convertMenuState.value,
                  onDismissRequest = { convertMenuState.value = false },
                  containerColor = KrmTheme.cardBackground,
                ) {
                  // In each pair, the first value is the target passed to the repository or to the
                  // partial picker, and the second is the text shown.
                  convertTargets.forEach { (target, label) ->
                    DropdownMenuItem(
                      text = { Text(label, color = KrmTheme.Gray.textMuted) },
                      enabled = !convertingState.value,
                      onClick = {
                        convertMenuState.value = false
                        if (PartialConversions.isFamily(detail.type)) {
                          // Même famille : conversion partielle via le
                          // sélecteur de quantités, si disponible.
                          if (detail.can?.convertPartial == true) {
                            // The menu has already closed by this point. If detail.type is in a
                            // family but can.convertPartial is null or false, the click does
                            // nothing more. Otherwise the pair is stored in partialTargetState and
                            // nothing is converted here.
                            partialTargetState.value = target to label
                          }
                        } else {
                          // Set before the coroutine starts so the label changes and the menu
                          // items are disabled on the next frame; the old error is cleared so it
                          // doesn't stay visible during the retry.
                          convertingState.value = true
                          errorState.value = null
                          // The repository call and the navigation to the new document run in the
                          // caller's scope. If either throws an Exception, store.errorText
                          // converts it into the message placed in errorState.
                          scope.launch {
                            try {
                                // Atterrit sur le document créé.
                                navigateToConverted(controller, repository.convert(uuid, target))
                            } catch (e: Exception) {
                              errorState.value = store.errorText(e)
                            }
                            // Runs after both success and a caught failure, so the button and menu
                            // items become usable again in both cases.
                            convertingState.value = false
                          }
                        }
                      },
                    )
                  }
                }
              }
            }

            // Facture d'acompte.
            if (canDepositInvoice) {
              // Only opens the deposit form through showDepositState.
              KrmSecondaryButton(
                text = "Facture d'acompte",
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                onClick = { showDepositState.value = true },
              )
            }

            // Facture de solde, après confirmation.
            if (canFinalInvoice) {
              // Clicks while invoicingFinalState is true are ignored, so the confirmation can't be
              // opened twice during creation.
              KrmSecondaryButton(
                text = if (invoicingFinalState.value) "Création…" else "Facture de solde",
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                onClick = { if (!invoicingFinalState.value) confirmFinalState.value = true },
              )
            }

            // Dupliquer le document.
            if (canDuplicate) {
              // duplicatingState drives the label and is also passed to duplicate, along with
              // controller and errorState.
              KrmSecondaryButton(
                text = if (duplicatingState.value) "Duplication…" else "Dupliquer",
                icon = Icons.Filled.ContentCopy,
                onClick = {
                  duplicate(
                    repository,
                    scope,
                    duplicatingState,
                    uuid,
                    controller,
                    store,
                    errorState,
                  )
                },
              )
            }

            // Annuler le document.
            if (canCancel) {
              // The label reads busyActionState "cancel", but the click writes cancellingState, a
              // separate flag.
              KrmSecondaryButton(
                text = if (busyActionState.value == "cancel") "Annulation…" else "Annuler le document",
                icon = Icons.Filled.Cancel,
                accent = KrmTheme.danger,
                onClick = { cancellingState.value = true },
              )
            }

            // Supprimer le brouillon, après confirmation.
            if (canDelete) {
              // Only asks for confirmation; the label shows progress while busyActionState is
              // "delete".
              KrmSecondaryButton(
                text = if (busyActionState.value == "delete") "Suppression…" else "Supprimer le brouillon",
                icon = Icons.Filled.Delete,
                accent = KrmTheme.danger,
                onClick = { confirmDeleteState.value = true },
              )
            }
          }
  }
}
