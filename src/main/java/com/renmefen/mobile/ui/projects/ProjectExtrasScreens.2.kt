package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmEmptyState

/** Échéancier d'un projet : total / payé HT, puis marquage « payé » après confirmation. */
@Composable
fun ProjectSchedulesScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt when the session changes. It is null without a session, and then confirming does
    // nothing.
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    // Non-null shows the dialog below. It holds the schedule and the reload callback captured from
    // its row.
    var confirm by remember { mutableStateOf<Pair<ProjectSchedule, () -> Unit>?>(null) }
    // report only exists inside renderSummary, so it is kept here at click time for the dialog. If
    // it is null, a no-op reporter is used.
    var pendingReport by remember { mutableStateOf<((String?, String?) -> Unit)?>(null) }
    ProjSubScreen(nav, uuid, "Échéancier", Icons.Filled.Payments,
        fetch = { r -> r.schedules(uuid) },
        content = { p, schedules, reload, report ->
            val ccy = p?.currency
            if (schedules.isEmpty()) item { KrmEmptyState("Aucun échéancier.") }
            else {
                // Missing amounts count as 0. For example, 100 paid, 50 pending and a null amount
                // give a total of 150.
                val totalHt = schedules.sumOf { it.amountHt ?: 0.0 }
                // Only the exact status "paid" counts. Any other value is treated as pending.
                val paidHt = schedules.filter { it.status == "paid" }.sumOf { it.amountHt ?: 0.0 }
                item { projectSchedulesSummary(totalHt, ccy, paidHt) }
                // False while the project is not loaded, which hides both the pill and the button.
                val canPay = p?.let { it.allowsOr(store, "schedules_mark_paid", "projects.manage") } == true
                items(schedules, key = { it.id }) { s ->
                    // « Payer » ouvre la confirmation ci-dessous.
                    DS.AppCard {
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                "${s.label ?: "Échéance"}  ·  ${s.amountHt.projMoney(ccy)} HT",
                                Modifier.weight(1f), style = DS.BodySm, maxLines = 1, fontWeight = FontWeight.Medium
                            )
                            if (canPay) StatusPill(if (s.status == "paid") "Payé" else "En attente", positive = s.status == "paid")
                            if (canPay && s.status != "paid") {
                                TextButton(
                                    onClick = { pendingReport = report; confirm = s to reload },
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                ) { Text("Payer", style = DS.BodySm) }
                            }
                        }
                    }
                }
            }
        },
    )
    // The dialog clears confirm before running. sch and run are already destructured, so the
    // action still gets them.
    confirm?.let { (sch, run) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { confirm = null; repo?.let { r -> projRun(scope, store, pendingReport ?: { _, _ -> }, "Échéance marquée payée.", run) { r.markSchedulePaid(uuid, sch.id) } } }) { Text("Confirmer") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Annuler") } },
            title = { Text("Marquer payé ?") },
            text = { Text(sch.label ?: "Échéance", style = KrmTheme.bodyFont) },
        )
    }
}
