/*
 * Draws a list of billing schedule rows inside the caller's column, one block per Schedule,
 * showing its label and amount, a detail caption, a status badge and the actions the permission
 * flags allow. The action links change nothing themselves. Each one stores the chosen Schedule in
 * one of three MutableState holders owned by the caller, which handles what follows. Opening an
 * invoice goes through the given NavController instead. Rows are separated by indented dividers.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme
import java.util.Locale

/** Échéances de facturation : statut + montants + actions (facturer / payée / supprimer). */
@Composable
internal fun ColumnScope.AffaireScheduleListContent(
    sch: List<Schedule>,
    billingOn: Boolean,
    canInvoice: Boolean,
    schedulesWrite: Boolean,
    docsVisible: Boolean,
    nav: NavController,
    confirmInvoice: MutableState<Schedule?>,
    confirmPaid: MutableState<Schedule?>,
    confirmDeleteSchedule: MutableState<Schedule?>,
) {
    sch.forEachIndexed { i, e ->
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(e.label ?: "Échéance", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
                // The amount falls back from TTC to HT to 0.0, so a row with only amountHt =
                // 1200.0 shows the formatted 1200.0, and an empty text appears if the formatter
                // returns null.
                Text(docFmtMoney(e.amountTtc ?: e.amountHt ?: 0.0, "EUR") ?: "", style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g800)
            }
            // détail structuré (pourcentage, montant HT, échéance), sous le libellé principal.
            val detail = listOfNotNull(
                e.percentage?.takeIf { it > 0 }?.let { "%.0f %%".format(Locale.FRANCE, it) },
                e.amountHt?.let { "${docFmtMoney(it, "EUR")} HT" },
                docFmtDate(e.dueDate)?.let { "échéance $it" },
            ).joinToString(" · ")
            // The caption can be an empty string when no part is present. A percentage of 0 or
            // below is dropped, so percentage 30.0 with amountHt 500.0 and no due date gives "30
            // %" and the HT amount joined by " · ".
            Text(detail, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank or missing server label falls back to the enum label looked up for the
                // raw status.
                val st = e.statusLabel?.takeIf { it.isNotBlank() } ?: KrmEnums.labelOr("payment_schedule_status", e.status)
                // Statuses map onto four visual keys: paid becomes completed, overdue and late
                // become overdue, invoiced becomes submitted, and any other status becomes draft.
                KrmBadge(e.status, st, domain = "payment_schedule_status", key = when (e.status) { "paid" -> "completed"; "overdue", "late" -> "overdue"; "invoiced" -> "submitted"; else -> "draft" })
                // lien cliquable sur la facture associée (détail) seulement si les documents sont visibles et l'uuid connu ;
                // sinon simple libellé.
                e.invoice?.let { inv ->
                    if (docsVisible && inv.uuid != null) {
                        ActionLink("Facture ${inv.number ?: ""}") { nav.navigate("documents/${inv.uuid}") }
                    } else {
                        Text("Facture ${inv.number ?: ""}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                }
                // Invoicing is offered only when billing is on, the user may invoice, no invoice
                // is linked yet and the schedule is not paid.
                if (billingOn && canInvoice && e.invoice == null && e.status != "paid")
                    ActionLink("Facturer") { confirmInvoice.value = e }
                if (canInvoice && e.status != "paid")
                    // Unlike invoicing, this ignores billingOn and a linked invoice, so an
                    // invoiced but unpaid schedule still offers it.
                    ActionLink("Marquer payée", color = KrmTheme.success) { confirmPaid.value = e }
                // suppression d'une échéance : seulement « pending » ET sans facture.
                if (schedulesWrite && e.invoice == null && e.status == "pending")
                    ActionLink("Supprimer", color = KrmTheme.Gray.g500) { confirmDeleteSchedule.value = e }
            }
        }
        // Divider between rows only, none after the last one.
        if (i < sch.lastIndex) KrmDivider(indent = 14.dp)
    }
}
