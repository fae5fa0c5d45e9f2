package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Detail screen of one instruction: loads it, lays out the scaffold and shows the
// confirm and backfill dialogs.
@Suppress("LongMethod", "LongParameterList")
@Composable
fun JulesInstructionDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The repository is null while there is no session and is rebuilt only when the session id
    // changes.
    val repo = remember(session?.id) { session?.let { JulesInstructionsRepository(it) } }

    // Keyed on uuid so opening another instruction starts from an empty item instead of the
    // previous one.
    val item = remember(uuid) { mutableStateOf<InstructionDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the action name waiting for confirmation ("archive" or "recreate"); null keeps the
    // confirm dialog hidden.
    val confirm = remember { mutableStateOf<String?>(null) } // pending action
    val backfillAsk = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Keyed on repo and uuid, so the load restarts when the session or the instruction changes,
    // and any load still running is cancelled.
    LaunchedEffect(repo, uuid) { loadInstruction(repo, uuid, store, loading, error, item) }

    val i = item.value
    val title = i?.title?.takeIf { it.isNotBlank() } ?: t("title_mine", "Consignes de Jules")

    KrmScaffold(title = title, onBack = { nav.popBackStack() }) {
        Column(Modifier.padding(it)) {
            JulesInstructionDetailScreenBody(
                i, nav, repo, scope, uuid, item, store, ctx, session,
                error, loading, notice, busy, confirm, backfillAsk
            )
        }
    }

    // Confirming clears the pending action before running it, so the dialog closes even while the
    // action is still busy.
    DetailConfirm(
        i = i,
        action = confirm.value,
        busy = busy.value,
        onDismiss = { confirm.value = null },
        onConfirm = { act ->
            confirm.value = null
            actOnInstruction(repo, scope, busy, uuid, nav, store, loading, error, item, act)
        }
    )

    val ii = i
    val rr = repo
    // The backfill dialog opens only once an instruction is loaded and a repository exists.
    if (backfillAsk.value && ii != null && rr != null) {
        BackfillDialog(
            estimate = { since ->
                rr.backfillEstimateFor(uuid, since)
            },
            onDismiss = { backfillAsk.value = false },
            onConfirm = { lookback, condition ->
                onBackfillConfirm(
                    scope,
                    backfillAsk,
                    busy,
                    rr,
                    uuid,
                    store,
                    notice,
                    loading,
                    error,
                    item,
                    lookback,
                    condition
                )
            }
        )
    }
}

/**
 * Lays out the detail screen: a header card, an informational notice, the reason of the current
 * state, any backend error and the action buttons. It is the content of the [KrmScaffold]
 * of [JulesInstructionDetailScreen].
 */
@Composable
private fun ColumnScope.JulesInstructionDetailScreenBody(
    i: InstructionDto?,
    nav: NavController,
    repo: JulesInstructionsRepository?,
    scope: CoroutineScope,
    uuid: String,
    item: MutableState<InstructionDto?>,
    store: AuthStore,
    ctx: Context,
    session: SessionStore.Session?,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    confirm: MutableState<String?>,
    backfillAsk: MutableState<Boolean>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        error.value?.let { msg -> item { KrmErrorBanner(msg) } }
        if (i == null) {
            if (loading.value) item { KrmLoading() }
            return@LazyColumn
        }
        item { KrmCard { JulesInstructionDetailContent(i, notice).invoke(this) } }
        // Suspend and archive go through the confirm dialog, while resume runs at once.
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                if (InstructionsLogic.canEdit(i)) {
                    TextButton(onClick = { nav.navigate("jules_instruction_edit/${i.uuid}") }, enabled = !busy.value) { Text("Modifier") }
                }
                if (InstructionsLogic.canSuspend(i)) {
                    TextButton(onClick = { confirm.value = "suspend" }, enabled = !busy.value) { Text("Suspendre") }
                }
                if (InstructionsLogic.canResume(i)) {
                    TextButton(onClick = {
                        actOnInstruction(repo, scope, busy, uuid, nav, store, loading, error, item, "resume")
                    }, enabled = !busy.value) { Text("Réactiver") }
                }
                if (InstructionsLogic.canArchive(i)) {
                    TextButton(onClick = { confirm.value = "archive" }, enabled = !busy.value) { Text("Archiver") }
                }
            }
        }
        if (InstructionsLogic.canBackfill(i) || InstructionsLogic.canCancelBackfill(i)) {
            item {
                with(JulesInstructionBackfillButton(i, repo, scope, uuid, item, store, busy, notice, loading, error, backfillAsk)) { Content() }
            }
        }
        item { with(JulesInstructionOpenControlButton(nav, i, busy)) { Content() } }
        i.versions?.takeIf { it.isNotEmpty() }?.let { v ->
            item { KrmCard(padding = 0.dp) { with(JulesInstructionVersionList(v)) { Content() } } }
        }
        if (session != null) i.runs?.takeIf { it.isNotEmpty() }?.let { runs ->
            item { KrmCard(padding = 0.dp) { JulesInstructionRunListContent(runs, nav, ctx, session) } }
        }
    }
}
