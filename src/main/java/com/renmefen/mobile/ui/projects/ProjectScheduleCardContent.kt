package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.documents.docFmtQty
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlin.Pair

/**
 * Contenu d'une ligne d'échéancier :
 *   [libellé] + caption (% · échéance · fin de « tâche » · facture) + badge statut + [Payer]    |  [montant HT bold]
 *                                                                                                [TTC gray]
 * Montant : `amount_ht` (fallback 0), `amount_ttc` en caption si présent.
 *
 * Les états de confirmation et de rapport en attente sont fournis par l'écran parent.
 * On reste dans le scope `ColumnScope` du `KrmCard` parent.
 */
@Composable
internal fun ColumnScope.ProjectScheduleCardContent(
    schedule: ProjectSchedule,
    canPay: Boolean,
    currency: String,
    reload: () -> Unit,
    report: (errorMsg: String, successMsg: String) -> Unit,
    // États tenus par l'écran parent.
    confirm: MutableState<Pair<ProjectSchedule, () -> Unit>?>,
    pendingReport: MutableState<((String, String) -> Unit)?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            // Nom → hint → statut resserrés à 2 dp.
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                schedule.label ?: "Échéance",
                style = KrmTheme.font(14.5, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // % · échéance · déclencheur · facture en une ligne.
            val hint = listOfNotNull(
                schedule.percentage?.let { "${docFmtQty(it)} %" },
                docFmtDate(schedule.dueDate)?.let { "échéance $it" },
                schedule.triggerTask?.title?.let { "à la fin de « $it »" },
                schedule.invoice?.number?.let { "facture $it" },
            ).joinToString(" · ")
            // Null parts are dropped, so only the present ones are joined. With only a percentage
            // and an invoice, this reads "<qty> % · facture <number>". If all four are null, the
            // hint is an empty string but the Text is still placed.
            Text(hint, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                 maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-blank statusLabel takes priority. A null or blank one falls back to the
                // enum label looked up from the raw status.
                KrmBadge(
                    schedule.status,
                    schedule.statusLabel?.takeIf { it.isNotBlank() }
                        ?: KrmEnums.labelOr("payment_schedule_status", schedule.status),
                    domain = "payment_schedule_status", key = scheduleStatusKey(schedule.status),
                )
                // The button shows for every status except "paid", and only when canPay is true.
                if (canPay && schedule.status != "paid") {
                    // Le callback n'est recréé que si l'échéance, le rechargement ou le rapport changent.
                    val onPayClick: () -> Unit = remember(schedule, reload, report) {
                        {
                            // Both states are written in the same click, so the stored report
                            // callback always belongs to the same row as the schedule and reload
                            // pair put in confirm.
                            pendingReport.value = report
                            confirm.value = schedule to reload
                        }
                    }
                    TextButton(
                        onClick = onPayClick,
                    ) {
                        Text("Payer", style = KrmTheme.font(11.5, FontWeight.SemiBold),
                            color = KrmTheme.success)
                    }
                }
            }
        }
        // This column has no weight, so it keeps its own width and the weighted left column takes
        // the rest.
        Column(horizontalAlignment = Alignment.End) {
            // Montant HT (0 par défaut), TTC en légende si présent.
            Text(docFmtMoney(schedule.amountHt ?: 0.0, currency) ?: "—", style = KrmTheme.font(15, FontWeight.Bold), color = KrmTheme.Gray.g900)
            // The TTC caption appears only when amountTtc is non-null.
            schedule.amountTtc?.let {
                Text("${docFmtMoney(it, currency)} TTC", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
        }
    }
}
