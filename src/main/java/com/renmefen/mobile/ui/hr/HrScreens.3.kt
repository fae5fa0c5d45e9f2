package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.DocCard
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docKvRow
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

@Composable
private fun leaveRow(r: LeaveRequest, canDecide: Boolean, busy: Long?, primary: Color, onDecide: (Boolean) -> Unit) {
    val (st, bg) = leaveStateBadge(r.status)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = KrmTheme.Gray.g50),
        shape = RoundedCornerShape(8.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long type shrink instead of pushing the badge and day count
                // off the row.
                Text(r.type ?: "Congé", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .background(bg).padding(horizontal = 6.dp, vertical = 3.dp),
                ) { Text(st.uppercase(), style = KrmTheme.captionFont, fontWeight = FontWeight.Bold) }
                // Takes the remaining width so the day count sits at the right edge.
                Spacer(Modifier.weight(1f))
                Text("${(r.days ?: 0.0).cleanDecimal(1)} j")
            }
            // Null dates are dropped, so a single date shows without an arrow and two missing
            // dates give an empty string.
            val range = listOfNotNull(
                docFmtDate(r.startDate),
                docFmtDate(r.endDate),
            ).joinToString(" → ")
            if (range.isNotBlank()) {
                Text(range, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            // Buttons appear only for pending states, compared case-insensitively; a null state
            // never matches.
            if (canDecide && r.status?.lowercase() in listOf("pending", "pending_approval")) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Both buttons on every row stay disabled while any decision is in flight,
                    // since busy is shared by the whole screen; only the row being decided shows
                    // "…".
                    Button(
                        onClick = { onDecide(true) }, enabled = busy == null,
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        modifier = Modifier.height(32.dp),
                    ) { Text(if (busy == r.id) "…" else "Approuver", fontSize = 12.sp) }
                    Button(
                        onClick = { onDecide(false) }, enabled = busy == null,
                        colors = ButtonDefaults.buttonColors(containerColor = KrmTheme.Gray.g600),
                        modifier = Modifier.height(32.dp),
                    ) { Text("Refuser", fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * A null state is treated as "draft"; unknown states are shown lowercased as they are, on a gray
 * badge.
 */
private fun leaveStateBadge(state: String?): Pair<String, Color> {
    val s = state?.lowercase() ?: "draft"
    return when (s) {
        "pending", "pending_approval" -> "Attente" to KrmTheme.soft(KrmTheme.warning)
        "approved", "validated" -> "Approuvé" to KrmTheme.soft(KrmTheme.success)
        "rejected", "refused" -> "Refusé" to KrmTheme.soft(KrmTheme.danger)
        else -> s to KrmTheme.Gray.g200
    }
}

/**
 * Values within 0.001 of a whole number print without decimals, e.g. 2.0 gives "2"; anything else
 * uses dp decimals, e.g. 1.5 with dp = 1 gives "1.5", with the separator of the default locale.
 */
private fun Double.cleanDecimal(dp: Int): String {
    val v = this
    return if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.001) v.toLong().toString()
    else "%.${dp}f".format(v)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmployeeDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    // Rebuilt when the session changes; null when there is no session.
    val repo = remember(store.session) { store.session?.let { HrRepository(it) } }

    // Keyed on uuid so opening another employee does not show the previous one's data.
    var detail by remember(uuid) { mutableStateOf<EmployeeDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf<Long?>(null) }

    // Demande de congé en cours de décision : (request, isApprove).
    var deciding by remember { mutableStateOf<Pair<LeaveRequest, Boolean>?>(null) }
    var reason by remember { mutableStateOf("") }
    var reasonError by remember { mutableStateOf<String?>(null) }
    // Whether a refusal reason is mandatory depends on the capability and the stored settings.
    val reasonRequired = LeaveRejectForm.required(
        store.hasCapability("hr.leaves.reject_reason"), store.settings
    )

    val canDecide = store.can("hr.manage")

    suspend fun load() {
        // Without a session nothing is fetched; detail stays null and the "not found" pane shows.
        val r = repo ?: run { loading = false; return }
        // A failure keeps any detail already loaded, so the screen keeps showing it with the
        // offline notice.
        runCatching { r.employee(uuid) }.fold(
            onSuccess = { detail = it; error = null },
            onFailure = { error = it.message },
        )
        // Cleared after either outcome so the loading pane never sticks.
        loading = false
    }

    fun decide(l: LeaveRequest, approve: Boolean) {
        // A request without an id cannot be sent; the dialog just closes.
        val id = l.id ?: run { deciding = null; return }
        val r = repo ?: return
        scope.launch {
            // Set before the network call so the buttons and dialog dismissal lock until it
            // returns.
            busy = id
            // Only a refusal carries the reason, trimmed; approval sends none.
            val res = runCatching { if (approve) r.approveLeave(id)
                      else r.rejectLeave(id, reason.trim()) }
            // Cleared before the result is handled, whether the call succeeded or failed.
            busy = null
            // On success the dialog closes and the list reloads to pick up the new state; on
            // failure the dialog stays open so the user can retry.
            res.fold(
                onSuccess = { deciding = null; load() },
                onFailure = { error = it.message },
            )
        }
    }

    // Reruns whenever the repository or the employee changes.
    LaunchedEffect(repo, uuid) { load() }

    // Refetches once connectivity returns.
    OnReconnect { load() }

    val d = detail
    val title = d?.name ?: "Employé"
    KrmScaffold(title = title, onBack = { nav.popBackStack() }) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Loading wins over everything else; a null detail after loading means the fetch
            // failed or there was no session.
            when {
                loading -> KrmLoading()
                d == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    KrmErrorState(
                        message = error ?: "Employé introuvable.",
                        onRetry = { scope.launch { loading = true; load() } },
                        title = "Impossible de charger",
                    )
                }
                else -> {
                    // Data is present but the last fetch failed, so what is shown is the earlier
                    // copy.
                    if (error != null) {
                        Text("Affichage hors-ligne — cache local", style = KrmTheme.captionFont,
                            color = primary, modifier = Modifier.padding(horizontal = 12.dp))
                    }

                    // weight(1f) gives the list a bounded height below the optional notice, which
                    // LazyColumn needs.
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
                        modifier = Modifier.weight(1f),
                    ) {
                        LazyColumn(
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            item {
                                // ── Informations
                                DocCard(title = "Informations") {
                                    docKvRow("Nom", d.name, primary)
                                    docKvRow("Fonction", d.position, primary)
                                    docKvRow("Post de travail", d.workLocation, primary)
                                    docKvRow("Email pro", d.email, primary)
                                    docKvRow("N° téléphone", d.phone, primary)
                                    docKvRow("Mobile", d.mobilePhone, primary)
                                }
                            }
                            item {
                                // ── Compétences
                                DocCard(title = "Compétences", itemCount = d.skills.size) {
                                    if (d.skills.isEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        for (s in d.skills) {
                                            // Null parts are omitted, so a skill with only a name
                                            // shows just the name.
                                            val label = listOfNotNull(s.type, s.name).joinToString(" / ")
                                            Text("• $label")
                                        }
                                    }
                                }
                            }
                            item {
                                // ── Règlement intérieur
                                DocCard(title = "Règlement intérieur") {
                                    if (d.rules.isEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        for (u in d.rules) { Text("• ${u.toString()}") }
                                    }
                                }
                            }
                            item {
                                // ── Tous les congés
                                DocCard(title = "Tous les congés", itemCount = d.leaves.orEmpty().size) {
                                    if (d.leaves.isNullOrEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            for (r in d.leaves) {
                                                // The row only opens the dialog; the reason and its
                                                // error are reset for each new decision.
                                                leaveRow(r, canDecide, busy, primary) { approve ->
                                                    deciding = r to approve
                                                    reason = ""
                                                    reasonError = null
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // Confirmation (+ motif requis/libre).
    deciding?.let { (req, approve) ->
        AlertDialog(
            onDismissRequest = { if (busy == null) deciding = null },
            title = {
                Text(
                    if (approve) "Approuver ce congé ?" else "Refuser ce congé ?",
                    style = KrmTheme.font(16, FontWeight.Bold),
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Same date range rule as the row: missing dates are dropped.
                    Text(
                        (req.type ?: "Congé") + " — " +
                            listOfNotNull(docFmtDate(req.startDate), docFmtDate(req.endDate)).joinToString(" → "),
                        style = KrmTheme.bodyFont,
                    )
                    if (approve) {
                        Text("Le solde de l'employé sera décompté.",
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    } else {
                        // Each edit goes through LeaveRejectForm.clip and clears the previous
                        // error.
                        KrmTextField(
                            value = reason,
                            onValueChange = { reason = LeaveRejectForm.clip(reason, it); reasonError = null },
                            label = LeaveRejectForm.label(reasonRequired),
                            singleLine = false,
                            minLines = 2,
                        )
                        FieldErrorText(reasonError)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { decide(req, approve) },
                    enabled = busy == null && (approve || LeaveRejectForm.canConfirm(reasonRequired, reason)),
                ) { Text(if (approve) "Approuver ce congé ?" else "Refuser ce congé ?") }
            },
            dismissButton = { TextButton(onClick = { deciding = null }, enabled = busy == null) { Text("Annuler") } },
        )
    }

}
