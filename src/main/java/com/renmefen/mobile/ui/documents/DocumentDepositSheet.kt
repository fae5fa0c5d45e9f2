/*
 * Shows a modal bottom sheet where the user requests a deposit invoice for a document, using the
 * document's quote billing data. The chosen mode and the raw text input are held in remembered
 * state. On each recomposition the text is reparsed through QuoteBillingLogic, which gives
 * validity and an optional HT/TTC preview. Switching mode resets the input to that mode's initial
 * value and clears any error. Submitting calls DocumentRepository.depositInvoice in a coroutine
 * tied to the composition, then either hands the result to onCreated or shows the store's error
 * text.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

/**
 * Sheet « Facture d'acompte » : rappel du plan d'acompte, mode (% / HT / TTC),
 * montant saisi et aperçu indicatif. Le montant exact est calculé par le
 * serveur ; l'aperçu est fourni par [QuoteBillingLogic].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentDepositSheet(
    d: DocDetail,
    onDismiss: () -> Unit,
    onCreated: (DocDetail, String?) -> Unit,
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session changes. With no session it is null, and a
    // tap on the button returns without doing anything.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    val billing = d.quoteBilling
    val deposit = billing?.deposit
    // Falls back to the document's own currency when there is no billing data or it has no
    // currency.
    val currency = billing?.currency ?: d.currency

    // The label below matches the mode against "amount_ht" and "amount_ttc", and treats any other
    // value, including this default, as a percentage.
    var mode by remember { mutableStateOf("percentage") }
    // This remember has no key, so the initial text is computed once for the sheet's lifetime.
    // Later it changes only on a mode switch or when the user types.
    var value by remember { mutableStateOf(QuoteBillingLogic.initialInput("percentage", deposit)) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // These values are derived on every recomposition rather than remembered, so they always match
    // the current text and mode. A null input also blocks submission.
    val input = QuoteBillingLogic.parse(value)
    val valid = QuoteBillingLogic.isValid(mode, input)
    val preview = QuoteBillingLogic.preview(mode, input, deposit)

    KrmModalBottomSheet(
        onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        KrmTheme.pageBackground,
    ) {
        // System bar and keyboard insets are applied outside the scrolling column, so the header
        // stays fixed while only the form scrolls.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            DocSheetHeader("Facture d'acompte", onDismiss)
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                error?.let { KrmErrorBanner(it) }

                // Rappel du plan d'acompte et des acomptes déjà demandés.
                KrmCard(padding = 12.dp) {
                    Text(
                        QuoteBillingLogic.reminder(deposit, currency),
                        color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont,
                    )
                    // Blank references are dropped. If none remain, the whole line and its spacer
                    // are left out.
                    deposit?.already?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let { refs ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Acomptes déjà demandés : ${refs.joinToString(", ")}",
                            color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                        )
                    }
                }

                KrmCard(padding = 12.dp) {
                    val modes = QuoteBillingLogic.MODES
                    KrmSegmented(modes, mode) { next ->
                        if (next != mode) {
                            mode = next
                            value = QuoteBillingLogic.initialInput(next, deposit)
                            error = null
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The input filter keeps only digits, '.' and ','. For example, "12,5 %"
                    // becomes "12,5". Turning the comma into a number is left to
                    // QuoteBillingLogic.parse.
                    KrmTextField(
                        label = when (mode) {
                            "amount_ht" -> "Montant HT"
                            "amount_ttc" -> "Montant TTC"
                            else -> "Pourcentage (%)"
                        },
                        value = value,
                        onValueChange = { v -> value = v.filter { it.isDigit() || it == '.' || it == ',' } },
                        placeholder = if (mode == "percentage") "30" else "0,00",
                        keyboardType = KeyboardType.Decimal,
                    )
                }

                // The card appears only when preview is non-null. Each amount shows a dash when
                // docFmtMoney returns null.
                preview?.let { (ht, ttc) ->
                    KrmCard(padding = 12.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "HT estimé", Modifier.weight(1f),
                                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                            )
                            Text(
                                docFmtMoney(ht, currency) ?: "—",
                                color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.Bold),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "TTC estimé", Modifier.weight(1f),
                                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                            )
                            Text(
                                docFmtMoney(ttc, currency) ?: "—",
                                color = primary, style = KrmTheme.font(15, FontWeight.Bold),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Aperçu indicatif : le montant exact est calculé par le serveur.",
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                        )
                    }
                }
                // The hint appears only once something is typed. An empty field shows no message,
                // even though the button stays disabled.
                if (value.isNotBlank() && !valid) {
                    Text(
                        if (mode == "percentage") "Pourcentage attendu entre 0 et 100." else "Montant attendu supérieur à 0.",
                        color = KrmTheme.danger, style = KrmTheme.captionFont,
                    )
                }

                KrmPrimaryButton(
                    text = if (saving) "Création…" else "Créer la facture d'acompte",
                    loading = saving,
                    icon = Icons.AutoMirrored.Filled.ReceiptLong,
                    enabled = valid && !saving,
                    onClick = fl@{
                        // These checks repeat the button's enabled condition at click time. They
                        // also unwrap repo and the parsed input to non-null values for use inside
                        // the coroutine.
                        val localRepo = repo ?: return@fl
                        val amount = input ?: return@fl
                        if (!valid || saving) return@fl
                        // Set before launching, so a second tap that comes before the coroutine
                        // starts already sees it.
                        saving = true
                        scope.launch {
                            // Clears any message left by an earlier failed attempt before the new
                            // request starts.
                            error = null
                            try {
                                // The body is built from the mode and the number as read when the
                                // button was tapped. Edits made while the request runs do not
                                // change what is sent.
                                val res = localRepo.depositInvoice(
                                    d.uuid, QuoteBillingLogic.body(mode, amount),
                                )
                                // The pair's first element is passed to onCreated as a DocDetail
                                // and its second as an optional string, both unchanged.
                                onCreated(res.first, res.second)
                            } catch (e: Exception) {
                                // Any exception, from the request or from onCreated, is turned
                                // into display text and shown in the banner at the top.
                                error = store.errorText(e)
                            }
                            // Reached after both success and a caught failure, which turns the
                            // button back on and resets its label.
                            saving = false
                        }
                    },
                )
                // Leaves room below the button at the end of the scrolling content.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
