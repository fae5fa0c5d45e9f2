/*
 * Shows one employee's HR record, loaded by uuid from the store's HR repository, as cards in a
 * lazy list: identity, job, leave balance, leave requests and evaluations. load() fills detail or
 * error and then clears loading. decide() approves or rejects a pending leave in a coroutine, then
 * reloads the record and refreshes the home data. While a request runs, busy holds the leave id
 * and disables every decision button. deciding holds the leave and action shown in the
 * confirmation dialog, and reason and reasonError back the rejection field.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.data.AuthStore
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.launch

@Composable
fun EmployeeDetailScreen(store: AuthStore, uuid: String, onBack: () -> Unit) {
    // When the store has no HR repository, both load and decide return without doing anything.
    val repo = store.hrRepo
    var detail by remember { mutableStateOf<EmployeeDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Id of the leave whose decision is in flight; any non-null value disables all approve, refuse
    // and dialog buttons and blocks dismissing the dialog.
    var busy by remember { mutableStateOf<Long?>(null) }
    // Leave plus approve flag for the open dialog; null means no dialog is shown.
    var deciding by remember { mutableStateOf<Pair<LeaveRequest, Boolean>?>(null) }
    var reason by remember { mutableStateOf("") }
    var reasonError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Error is cleared before the fetch; on failure the previous detail is kept, so the list stays
    // visible with an error banner above it.
    suspend fun load() {
        val r = repo ?: return
        error = null
        try {
            detail = r.employee(uuid)
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    // Une erreur de motif renvoyée au refus reste dans le dialogue ; toute autre erreur le ferme.
    fun decide(l: LeaveRequest, approve: Boolean) {
        // Reads the same reason state the dialog edits, so the rejection sends whatever text is in
        // the field at click time.
        val r = repo ?: return
        scope.launch {
            // Set before the call so the buttons disable immediately, and cleared after both the
            // success and failure paths.
            busy = l.id
            error = null
            reasonError = null
            try {
                if (approve) r.approveLeave(l.id) else r.rejectLeave(l.id, reason)
                // The dialog closes and the reason resets before the reload, so an error from the
                // reload shows as the page banner. load catches its own errors, so refreshHome
                // still runs.
                deciding = null
                reason = ""
                load()
                store.refreshHome()
            } catch (e: Exception) {
                // Approval errors never go to the reason field. For a rejection, a non-null
                // message from LeaveRejectForm.serverError keeps the dialog open with that message
                // under the field; otherwise the dialog closes and the page banner shows the
                // error.
                val why = if (approve) null else LeaveRejectForm.serverError(e)
                if (why != null) {
                    reasonError = why
                } else {
                    error = store.errorText(e)
                    deciding = null
                }
            }
            busy = null
        }
    }

    // Keyed on uuid, so the record is fetched again when a different employee is shown.
    LaunchedEffect(uuid) { load() }
    val d = detail
    // The title is the employee name once loaded, "Employé…" while loading, and plain "Employé"
    // after a failed first load.
    HrScaffold(store, when { d != null -> d.name; loading -> "Employé…"; else -> "Employé" }, onBack) { p ->
        when {
            loading -> HrLoading(p)
            // With no record, the error screen's retry action launches load again; without an
            // error message it says the employee was not found.
            d == null -> HrErrorState(p, error ?: "Employé introuvable.") { scope.launch { load() } }
            else -> LazyColumn(Modifier.padding(p).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Shown above the cards when a decision or reload failed while a record is already
                // displayed.
                error?.let { item { ErrorBanner(it) } }
                item {
                    Card(shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(14.dp)) {
                        Text(d.name, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        d.position?.let { Text(it, color = HrMuted, fontSize = 13.sp) }
                        Spacer(Modifier.height(8.dp))
                        d.email?.let { Text(it, fontSize = 13.sp) }
                        d.phone?.let { Text(it, fontSize = 13.sp) }
                    } }
                }
                // Fiche poste / missions.
                if (!d.missions.isNullOrBlank() || d.heuresJour != null || d.jourOff != null) {
                    item {
                        Card(shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(14.dp)) {
                            Text("Poste", fontWeight = FontWeight.SemiBold)
                            d.missions?.let { Text(it, color = HrMuted, fontSize = 12.sp) }
                            d.heuresJour?.let { Text("$it h/jour", fontSize = 12.sp) }
                            d.jourOff?.let { Text("Jour de repos : $it", fontSize = 12.sp) }
                        } }
                    }
                }
                // Jours de congés.
                d.congesSummary?.let { cs ->
                    item {
                        Card(shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(14.dp)) {
                            Text("Jours de congés", fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            // Each figure goes through fmtDays, so 12.0 prints as "12" and 2.5 as
                            // "2,5".
                            Text("Acquis ${fmtDays(cs.acquired)} · Consommés ${fmtDays(cs.consumed)} · Restants ${fmtDays(cs.remaining)}", fontSize = 13.sp)
                        } }
                    }
                }
                // Congés (decision sur les en-attente).
                if (d.leaves.isNotEmpty()) {
                    item { Text("Congés", fontWeight = FontWeight.SemiBold) }
                    items(d.leaves) { l ->
                        val pending = l.status in listOf("pending", "draft")
                        Card(shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(12.dp)) {
                            Text("${l.typeLabel ?: "—"} · ${fmtDays(l.days)} j", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            // Trimmed and shown only if something other than whitespace remains.
                            val period = "${fmtDate(l.startDate)} → ${fmtDate(l.endDate)}".trim(); if (period.isNotBlank()) Text(period, color = HrMuted, fontSize = 12.sp)
                            StatusPill(l.status, l.statusLabel)
                            if (pending) {
                                Spacer(Modifier.height(6.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Button(onClick = {
                                        decide(l, true)
                                    }, enabled = busy == null) { Text("Approuver") }
                                    // Refusing resets the reason and its error and opens the
                                    // dialog in rejection mode; approving calls decide directly
                                    // without a dialog.
                                    OutlinedButton(onClick = { reason = ""; reasonError = null; deciding = l to false }, enabled = busy == null) { Text("Refuser") }
                                }
                            }
                        } }
                    }
                }
                // Évaluations (notes / 5 par compétence).
                if (d.evaluations.isNotEmpty()) {
                    item { Text("Évaluations (note / 5)", fontWeight = FontWeight.SemiBold) }
                    items(d.evaluations) { e ->
                        Card(shape = RoundedCornerShape(14.dp)) { Column(Modifier.padding(12.dp)) {
                            // Date, period, result and opinion are joined with " · ", and absent
                            // ones are skipped; the heading is hidden when the result is blank.
                            val head = listOfNotNull(e.evalDate?.let(::fmtDate), e.period?.let { "Période $it" }, e.result, e.opinion).joinToString(" · ")
                            if (head.isNotBlank()) Text(head, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            // Notes par compétence (sur 5).
                            for (note in e.skills) {
                                Row(Modifier.fillMaxWidth()) {
                                    Text(note.p, Modifier.weight(1f), fontSize = 12.sp)
                                    Text(note.s ?: "—", fontSize = 12.sp)
                                }
                            }
                            e.comment?.let { Text("« $it »", color = HrMuted, fontSize = 12.sp) }
                            // The "Pour :" and "Contre :" labels always show, even when the
                            // matching text is null.
                            Row { Text("Pour :", color = HrMuted, fontSize = 12.sp); e.positives?.let { Text(" $it", fontSize = 12.sp) } }
                            Row { Text("Contre :", color = HrMuted, fontSize = 12.sp); e.negatives?.let { Text(" $it", fontSize = 12.sp) } }
                        } }
                    }
                }
                // Shown only when the record has neither leaves nor evaluations.
                if (d.leaves.isEmpty() && d.evaluations.isEmpty()) {
                    item { Text("Aucun congé ni évaluation.", color = HrMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                }
            }
        }
    }
    // Tapping outside closes the dialog only when no decision is in flight.
    deciding?.let { (l, approve) ->
        AlertDialog(onDismissRequest = { if (busy == null) deciding = null },
            title = { Text(if (approve) "Approuver le congé" else "Refuser le congé") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${l.typeLabel ?: "—"} · ${fmtDays(l.days)} j · ${fmtDate(l.startDate)} → ${fmtDate(l.endDate)}".trim(), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // The reason field exists only for a rejection. It is marked as an error while it
                // is blank or a server message is set, and typing clears that message. The confirm
                // button stays disabled while the reason is blank.
                if (!approve) OutlinedTextField(value = reason, onValueChange = { reason = it; reasonError = null },
                    label = { Text("Motif *") }, isError = reason.isBlank() || reasonError != null,
                    supportingText = { Text(reasonError ?: "Motif obligatoire") }, minLines = 2, modifier = Modifier.fillMaxWidth())
            } },
            confirmButton = {
                val blocked = !approve && reason.isBlank()
                Button(enabled = busy == null && !blocked, onClick = {
                    decide(l, approve)
                }) { Text(if (approve) "Approuver" else "Refuser") }
            },
            dismissButton = { TextButton(enabled = busy == null, onClick = { deciding = null }) { Text("Annuler") } })
    }
}

/**
 * Null becomes "0". Whole values drop the decimals through toLong, so 3.0 gives "3". Other values
 * keep one decimal with a French comma, so 1.5 gives "1,5".
 */
internal fun fmtDays(v: Double?): String {
    if (v == null) return "0"
    return if (v == floor(v)) v.toLong().toString() else "%.1f".format(Locale.FRANCE, v)
}
