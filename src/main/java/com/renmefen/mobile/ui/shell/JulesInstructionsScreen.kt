/*
 * Shows one screen that lists instructions under two tabs, "mine" and "company", for the signed-in
 * session. All screen state lives in remembered MutableState holders, and the holders themselves
 * (not their values) go to load, JulesInstructionsContent and confirmAction so those functions can
 * write results back. A repository is built per session, loading runs once per repository, and the
 * content renders only once both repository and session exist. A pending instruction and action
 * pair opens a confirmation dialog drawn outside the scaffold.
 */
package com.renmefen.mobile.ui.shell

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState

@Composable
fun JulesInstructionsScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val session = auth.session
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session id changes, and is null with no session,
    // which is why the body below checks for null.
    val repo = remember(session?.id) { session?.let { JulesInstructionsRepository(it) } }

    val tabState = remember { mutableStateOf("mine") }
    var tab by tabState // "mine" | "company"
    // Each holder is kept as a separate object next to its delegated var so it can be handed to
    // the helper functions while this body still reads and writes it directly.
    val mineState = remember { mutableStateOf<InstructionsListDto?>(null) }
    var mine by mineState
    val companyState = remember { mutableStateOf<InstructionsListDto?>(null) }
    var company by companyState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val companyOpenState = remember { mutableStateOf(false) }
    val toConfirmState = remember { mutableStateOf<Pair<InstructionDto, String>?>(null) }
    var toConfirm by toConfirmState

    // Keyed on repo, so loading runs on first composition and again whenever a new repository
    // replaces the old one.
    LaunchedEffect(repo) {
        load(repo, session, nav, auth, loadingState, errorState, mineState, companyState, true)
    }

    // Only the exact string "company" selects the company list; any other tab value falls back to
    // mine.
    val current = if (tab == "company") company else mine
    // Permission comes from the mine list alone and stays false while that list is null.
    val canCreateGlobal = mine?.can?.createGlobal == true

    KrmScaffold(title = t("title_mine", "Consignes de Jules"), onBack = { nav.popBackStack() }) {
        if (repo != null && session != null) {
            // The call returns a function, which is then applied to the scaffold's content
            // argument it.
            JulesInstructionsContent(canCreateGlobal, tabState, mineState, companyState, loadingState, errorState, busyState,
                companyOpenState, toConfirmState, current, repo, auth, session, scope, nav)(it)
        }
    }

    // Confirm-action modal (DELETE / PROMOTE / DEMOTE), rendered at the screen root, outside the scaffold.
    toConfirm?.let { (ins, action) ->
        ConfirmActionDialog(
            i = ins,
            action = action,
            busy = busy,
            onDismiss = { toConfirm = null },
            onConfirm = {
                confirmAction(ins, action, toConfirmState, repo, scope, busyState, auth, session, nav,
                    loadingState, errorState, mineState, companyState)
            },
        )
    }
}
