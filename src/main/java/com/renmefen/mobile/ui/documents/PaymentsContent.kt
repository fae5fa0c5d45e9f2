/*
 * Draws a document's payments as rows: an amount line, an optional note, then a row of links for
 * opening proofs and cancelling the payment. All interaction goes through the MutableState holders
 * passed in. Tapping a proof hands them to openArchivedPdf, and tapping cancel only records the
 * payment in paymentToDelete.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope

/**
 * The class is itself a composable function value, so callers construct it and then call it with
 * ().
 */
internal class PaymentsContent(private val payments: List<DocPayment>, private val d: DocDetail, private val canManage: Boolean, private val missing: MutableState<Set<String>>, private val gedRepo: GedRepository, private val scope: CoroutineScope, private val store: AuthStore, private val openingArchive: MutableState<Boolean>, private val archivedPdf: MutableState<GedFile?>, private val error: MutableState<String?>, private val paymentToDelete: MutableState<DocPayment?>) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        payments.forEachIndexed { i, p ->
            val isRev = p.isCancelled || p.isReversal
            DocInfoLine(
                Icons.Filled.Payments,
                docFmtMoney(p.amount, d.currency) ?: "—",
                listOfNotNull(
                    docFmtDate(p.date),
                    DOC_PAYMENT_METHODS.firstOrNull { it.first == p.method }?.second
                        ?: p.method?.takeIf { it.isNotBlank() },
                    p.reference?.takeIf { it.isNotBlank() },
                ).joinToString(" · ").ifEmpty { null },
                if (isRev) KrmTheme.Gray.g400 else KrmTheme.success,
                p.isCancelled,
                p.isReversal.let { if (it) "Annulation" else if (p.isCancelled) "Annulé" else null },
            )
            // Note libre du paiement, alignée sous le label.
            val note = p.notes?.takeIf { it.isNotBlank() }
            if (note != null) {
                Text(
                    note,
                    modifier = Modifier.padding(start = 46.dp, end = 14.dp, top = 0.dp, bottom = 4.dp),
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                )
            }
            // Proofs without a media uuid are dropped and get no link.
            val proofUuids = p.proofs.orEmpty().mapNotNull { it.mediaUuid }
            // Because missing.value is read during composition, adding "payment_delete" to the set
            // hides the cancel link.
            val canDelete = canManage && p.canCancel && "payment_delete" !in missing.value
            // The link row is left out entirely when there is neither a proof nor a cancel action.
            if (proofUuids.isNotEmpty() || canDelete) {
                Row(
                    modifier = Modifier.padding(start = 46.dp, end = 14.dp, top = 0.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    proofUuids.forEachIndexed { n, uuid ->
                        val label = if (proofUuids.size > 1) "Justificatif ${n + 1}" else "Justificatif"
                        Text(
                            label, style = KrmTheme.font(12.5, FontWeight.SemiBold),
                            color = krmPrimary,
                            modifier = Modifier.clickable { openArchivedPdf(gedRepo, scope, openingArchive, store, archivedPdf, error, uuid) },
                        )
                    }
                    if (canDelete) {
                        Text(
                            "Annuler le règlement", style = KrmTheme.font(12.5, FontWeight.SemiBold),
                            color = KrmTheme.danger,
                            modifier = Modifier.clickable { paymentToDelete.value = p },
                        )
                    }
                }
            }
            // Dividers go only between rows, so three payments get dividers after indexes 0 and 1.
            if (i < payments.lastIndex) KrmDivider(indent = 46.dp)
        }
    }
}
