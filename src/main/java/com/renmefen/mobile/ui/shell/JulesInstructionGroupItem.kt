/*
 * Lays out one module group as a lazy-list item, with a section label above a card whose body is
 * InstructionCardContent. Every dependency and shared state is passed through unchanged, so this
 * item holds no state of its own.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.InstructionGroupItem(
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
    // The 8 dp spacing separates the label from the card.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The trailing count treats null items as zero, matching the empty body rendered for them,
        // so three items show "3".
        KrmSectionLabel(
            title = InstructionsLogic.groupLabel(group, T),
            modifier = Modifier.padding(horizontal = 0.dp),
            trailing = (group.items ?: emptyList()).size.toString(),
        )
        // Card padding is zero, which leaves spacing inside the card to the rows and their
        // indented dividers.
        KrmCard(padding = 0.dp) {
            InstructionCardContent(group, nav, repo, scope, session, store, busy, toConfirm, loading, error, mine, company)
        }
    }
}
