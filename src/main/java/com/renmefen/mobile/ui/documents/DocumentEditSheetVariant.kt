/*
 * A Compose bottom sheet that edits a document's header fields and sends only the changed ones to
 * the server. It seeds one remembered MutableState per field from a DocDetail and snapshots them
 * once at first composition. On save it takes a fresh snapshot and passes the baseline and the
 * current snapshot to EditDiff.buildEditPatch, then sends the result through
 * DocumentRepository.updateDocument. The same snapshot lambda feeds rememberEditLock, whose
 * blocked, holder and dirty flags drive EditLockGate and the footer status. VAT, discount,
 * shipping and legal-mention controls appear only for a fixed set of billing document types, whose
 * mentions are loaded once in a LaunchedEffect.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Every remember below takes no key, so the fields are seeded from d only on first composition.
 * Passing a different d to a sheet that is already shown leaves the edited values as they are.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentEditSheet(
    d: DocDetail,
    onDismiss: () -> Unit,
    onSaved: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes and is null without a session. In
    // that case mentions load as empty, and save hands the unchanged d to onSaved.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }

    val titleState = remember { mutableStateOf(d.title ?: "") }
    // take(10) keeps only the YYYY-MM-DD prefix of a timestamp such as an ISO value with a time
    // part, so the field matches the format check below. The same rule applies to the two other
    // dates.
    val dateState = remember { mutableStateOf(d.date?.take(10) ?: "") }
    val dueDateState = remember { mutableStateOf(d.dueDate?.take(10) ?: "") }
    val validUntilState = remember { mutableStateOf(d.validUntil?.take(10) ?: "") }
    val notesState = remember { mutableStateOf(d.notes ?: "") }
    // "amount" est traité comme une remise fixe ; toute autre valeur inconnue devient "none".
    val discountTypeState = remember {
        mutableStateOf(
            when (d.discountType) {
                "percent" -> "percent"
                "fixed", "amount" -> "fixed"
                else -> "none"
            }
        )
    }
    // Null, zero or negative values show as "0". A positive value keeps Double.toString, so 12.5
    // gives "12.5" and 10.0 gives "10.0".
    val discountValueState = remember {
        mutableStateOf(if ((d.discountValue ?: 0.0) > 0.0) d.discountValue.toString() else "0")
    }
    // Shipping follows the same rule as the discount value: anything not above zero is shown as
    // "0".
    val shippingHtState = remember {
        mutableStateOf(if ((d.shippingHt ?: 0.0) > 0.0) d.shippingHt.toString() else "0")
    }
    // Set for the duration of a save so that repeated taps on Enregistrer launch only one request.
    val savingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // When false, the VAT, discount and mention blocks are not composed and the mentions request
    // is never made.
    val showVat = d.type in setOf("invoice", "quote", "credit_note", "proforma", "recurring_invoice")
    val vatRegimeState = remember { mutableStateOf(d.vatRegime ?: "standard") }
    val legalNoticesState = remember { mutableStateOf(d.legalNotices ?: "") }
    // Starts empty and is filled asynchronously by the effect below, so the legal-notice block
    // first renders with no suggestions.
    val mentionBlocksState = remember { mutableStateOf<List<DocMentionBlock>>(emptyList()) }

    // Charge les mentions légales proposées pour ce type de document.
    LaunchedEffect(showVat) {
        if (!showVat) return@LaunchedEffect
        // Any exception, or a null repository, leaves the suggestions empty instead of failing the
        // sheet. A null document type is queried as "invoice".
        mentionBlocksState.value = try {
            repo?.mentions(d.type ?: "invoice") ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Chaque date renseignée doit être au format AAAA-MM-JJ.
    val dateFormatOk = listOf(dateState.value, dueDateState.value, validUntilState.value).all {
        // A blank field passes, so Date * is not enforced here. The pattern checks only digit
        // counts after trimming, so "1-2-3" fails while an impossible day with the right shape
        // still passes.
        it.isBlank() || Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it.trim())
    }

    // The baseline for the save diff, taken once from the seeded states. It is never refreshed
    // after a save, so a second save in the same sheet compares against the original values again.
    val initialFields = remember {
        documentEditSheetCurrentFields(
            showVat = showVat,
            titleState = titleState,
            dateState = dateState,
            dueDateState = dueDateState,
            validUntilState = validUntilState,
            notesState = notesState,
            discountTypeState = discountTypeState,
            discountValueState = discountValueState,
            shippingHtState = shippingHtState,
            vatRegimeState = vatRegimeState,
            legalNoticesState = legalNoticesState,
        )
    }

    // The lock is keyed by kind, uuid and number. The snapshot lambda is remembered per showVat so
    // its identity stays stable across recompositions, and it reads the states at call time, which
    // lets the lock compare live values.
    val editLock = rememberEditLock(
        "document",
        d.uuid,
        d.number,
        remember(showVat) {
            {
                documentEditSheetCurrentFields(
                    showVat = showVat,
                    titleState = titleState,
                    dateState = dateState,
                    dueDateState = dueDateState,
                    validUntilState = validUntilState,
                    notesState = notesState,
                    discountTypeState = discountTypeState,
                    discountValueState = discountValueState,
                    shippingHtState = shippingHtState,
                    vatRegimeState = vatRegimeState,
                    legalNoticesState = legalNoticesState,
                )
            }
        },
    )
    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    KrmModalBottomSheet(onDismiss, sheetState, KrmTheme.pageBackground) {
    // Formulaire d'édition : header "Type document", bouton Aperçu, champs normaux (Titre, Date/Échéance/Validité),
    // bloc CONFIG À LA VOLÉE (taux TVA, articles liés, remise, frais port), bloc mention légale
    // auto-suggérée, footer (statut + Annuler + Enregistrer).
    EditLockGate(
        scope = editLock.lockScope,
        blocked = editLock.blocked,
        holderName = editLock.holderName,
        hint = "modifier ce document",
        onDismiss = onDismiss,
    ) {
    // The whole form scrolls as one column, because the optional config and mention blocks can
    // push the footer off screen.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // Header « Type document » + bouton Aperçu (stub visuel).
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Type document",
                color = KrmTheme.Gray.g900, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            // This chip has no click handler, so it is display only.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.background(krmPrimary.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                ADocIcon(ADocIconKind.Eye, krmPrimary, "Aperçu", Modifier.size(13.dp))
                Text("Aperçu", color = krmPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Titre seul pleine largeur, puis Date + Échéance sur 2 colonnes.
        ALbField("Titre *", titleState.value, { titleState.value = it })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { ALbField("Date *", dateState.value, { dateState.value = it }, "AAAA-MM-JJ", mono = true) }
            Box(Modifier.weight(1f)) { ALbField("Échéance", dueDateState.value, { dueDateState.value = it }, "AAAA-MM-JJ", mono = true) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { ALbField("Validité devis", validUntilState.value, { validUntilState.value = it }, "AAAA-MM-JJ", mono = true) }
            // The spacer takes the second half of the row so the validity field keeps the same
            // width as the fields above.
            Spacer(Modifier.weight(1f))
        }
        // Shown under the date rows whenever any of the three dates fails the check, which also
        // disables Save.
        if (!dateFormatOk) Text("Format attendu : AAAA-MM-JJ",
            color = KrmTheme.danger, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        Spacer(Modifier.height(10.dp))
        // Bloc CONFIG À LA VOLÉE (taux TVA + articles liés + remise + frais port).
        if (showVat) {
            // The hard-coded regimes are used when the repository is null or returns none. Each
            // entry pairs a code, a label and a rate string.
            val vatRegimeOptions = (repo?.vatRegimes ?: emptyList()).ifEmpty {
                listOf(
                    DocVatRegime("standard", "Standard (20%)", "20"),
                    DocVatRegime("reduced", "Réduit (10%)", "10"),
                    DocVatRegime("zero", "Taux 0%", "0"),
                    DocVatRegime("intracom_exempt", "Exonéré CGI 262", "0"),
                    DocVatRegime("reverse_charge", "Autoliquidation", "0"),
                    DocVatRegime("export", "Export hors UE", "0"),
                )
            }
            // The VAT rate passed to the block is resolved from the current regime state. If its
            // value is a known code, for example "reduced" in the fallback list, the option's rate
            // gives 10.0. If no code matches, the value itself is parsed as a number, for example
            // "5.5" gives 5.5. Otherwise the rate defaults to 20.0. onVatRateChange stores the raw
            // string the block returns, and this lookup accepts either form.
            EditConfigOnFlyBlock(
                docType = d.type ?: "invoice",
                userId = store.session?.user?.id,
                saleTypeLabels = repo?.saleTypeLabels ?: emptyMap(),
                currency = d.currency ?: "EUR",
                // The regime is a code ("reduced", "zero"…): its rate is the one of the matching option.
                vatRate = vatRegimeOptions.firstOrNull { (code) -> code == vatRegimeState.value }
                    ?.let { (_, _, rate) -> rate.toDoubleOrNull() } ?: vatRegimeState.value.toDoubleOrNull() ?: 20.0,
                discountDraft = DocDiscountDraft(
                    discountType = discountTypeState.value,
                    discountValue = discountValueState.value,
                    shippingHt = shippingHtState.value,
                ),
                vatRegimeOptions = vatRegimeOptions,
                onApply = { _, d2 ->
                    // Reprend la remise et les frais de port choisis dans le bloc.
                    discountTypeState.value = d2.discountType
                    discountValueState.value = d2.discountValue
                    shippingHtState.value = d2.shippingHt
                },
                onVatRateChange = { vatRegimeState.value = it },
            )
            Spacer(Modifier.height(10.dp))
            // Bloc MENTION LÉGALE auto-suggérée.
            EditLegalNoticeBlock(
                mentionBlocks = mentionBlocksState.value,
                value = legalNoticesState.value,
                onChange = { legalNoticesState.value = it },
            )
            Spacer(Modifier.height(10.dp))
        }
        // Footer : statut de modification + Annuler + Enregistrer.
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The status wording depends only on editLock.isDirty, not on any measured time.
            Text(
                if (editLock.isDirty) "✏️ Modifié il y a quelques secondes" else "Modifié il y a 0s",
                color = KrmTheme.Gray.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f),
            )
            // Cancel dismisses without touching the server and discards all edited states with the
            // sheet.
            TextButton(onClick = onDismiss, modifier = Modifier.padding(end = 8.dp)) { Text("Annuler") }
            // Enabled only with a non-blank title and well-formed dates. The early return on
            // savingState covers taps that arrive before recomposition disables the button.
            Button(
                onClick = {
                    if (savingState.value) return@Button
                    savingState.value = true
                    scope.launch {
                      // The finally block clears savingState even when the update throws, so the
                      // button becomes usable again after a failure.
                      try {
                        // PATCH partiel : compare les champs courants à l'édition initiale puis garde
                        // seulement le diff via buildEditPatch.
                        val initial = initialFields
                        // reconstruit le snapshot courant depuis les states
                        val current = documentEditSheetCurrentFields(
                            showVat = showVat,
                            titleState = titleState,
                            dateState = dateState,
                            dueDateState = dueDateState,
                            validUntilState = validUntilState,
                            notesState = notesState,
                            discountTypeState = discountTypeState,
                            discountValueState = discountValueState,
                            shippingHtState = shippingHtState,
                            vatRegimeState = vatRegimeState,
                            legalNoticesState = legalNoticesState,
                        )
                        // Both snapshots come from documentEditSheetCurrentFields with the same
                        // showVat, so the VAT fields are present or absent on both sides alike.
                        val diff = EditDiff.buildEditPatch(initial, current)
                        // N'envoie le PATCH que s'il y a des changements.
                        if (diff.isNotEmpty()) {
                            // With no differences, neither onSaved nor onDismiss runs and the
                            // sheet stays open. With a null repository or a null result, onSaved
                            // receives the original d.
                            val updated = repo?.updateDocument(d.uuid, diff)
                            onSaved(updated ?: d)
                        }
                      } finally {
                        savingState.value = false
                      }
                    }
                },
                enabled = titleState.value.isNotBlank() && dateFormatOk,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.padding(bottom = 16.dp),
            ) {
                // The icon is decorative (no content description) because the button text already
                // labels the action.
                Icon(Icons.Outlined.Save, contentDescription = null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("Enregistrer")
            }
        }
    }
    }
    }
}
