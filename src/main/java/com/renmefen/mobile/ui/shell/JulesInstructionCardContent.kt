/*
 * Renders the instructions of one module group inside a column and wires each row's callbacks.
 * Open and edit navigate by the instruction's uuid. Suspend and archive only store the instruction
 * paired with the action word in toConfirm, leaving the call to whatever observes that state.
 * Resume passes the shared busy, loading, error and list states straight to act.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmDivider

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * The card body for one module group: its instructions separated by dividers, each a [InstructionRow]
 * carrying the open / edit / suspend / resume / archive actions.
 */
@Composable
internal fun ColumnScope.InstructionCardContent(
    group: InstructionModuleGroupDto,
    nav: NavController,
    repo: JulesInstructionsRepository,
    scope: CoroutineScope,
    session: SessionStore.Session,
    store: AuthStore,
    busy: MutableState<Boolean>,
    toConfirm: MutableState<Pair<InstructionDto, String>?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<InstructionsListDto?>,
    company: MutableState<InstructionsListDto?>,
) {
    // A null item list is treated as empty, so the card body renders nothing.
    val items = group.items ?: emptyList()
    // Each row's callbacks capture that row's instruction, not the index.
    items.forEachIndexed { i, it ->
        InstructionRow(
            i = it,
            busy = busy.value,
            onOpen = { nav.navigate("jules_instruction/${it.uuid}") },
            onEdit = { nav.navigate("jules_instruction_edit/${it.uuid}") },
            onSuspend = { toConfirm.value = it to "suspend" },
            onResume = { act(repo, scope, busy, store, session, nav, loading, error, mine, company, it, "resume") },
            onArchive = { toConfirm.value = it to "archive" },
        )
        // Dividers go only between rows: with three items lastIndex is 2, so dividers follow
        // indexes 0 and 1, and a single item gets none.
        if (i < items.lastIndex) KrmDivider(indent = 14.dp)
    }
}
