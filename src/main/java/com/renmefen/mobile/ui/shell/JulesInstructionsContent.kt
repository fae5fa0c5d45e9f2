/*
 * Builds the scrollable body of the instructions screen from state holders owned by a parent
 * composable. The class keeps those MutableState objects together with the repository, auth store,
 * session, coroutine scope and navigation controller. Its invoke adds LazyColumn items in a fixed
 * order: tab chips, company hint, action row, error banner, disabled notice, loading indicator,
 * empty state, one item per module group, then company rows on the "mine" tab. The chips, buttons
 * and group items write back to the shared holders, which triggers recomposition. The tab values
 * "mine" and "company" also become the route suffix for creating an instruction.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/**
 * Contenido del `Scaffold` de [JulesInstructionsScreen]; recibe el estado y el
 * repo desde el composable padre y construye el `LazyColumn`: pestañas →
 * acciones → errores/deshabilitado/loading → grupos por módulo →
 * instrucciones de la empresa (solo "mine").
 */
internal class JulesInstructionsContent(
    private val canGlobal: Boolean,
    private val tabState: MutableState<String>,
    private val mineState: MutableState<InstructionsListDto?>,
    private val companyState: MutableState<InstructionsListDto?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val companyOpenState: MutableState<Boolean>,
    private val toConfirmState: MutableState<Pair<InstructionDto, String>?>,
    private val current: InstructionsListDto?,
    private val repo: JulesInstructionsRepository,
    private val store: AuthStore,
    private val session: SessionStore.Session,
    private val scope: CoroutineScope,
    private val nav: NavController,
) {
    /**
     * Declared as an operator so an instance is called like a composable, as in content(padding);
     * current is a plain constructor value, so it only changes when a new instance is built.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Only users with canGlobal see the chips; for others, tabState keeps whatever value
            // the parent set.
            if (canGlobal) item { GlobalTabs(tabState) }
            // Hint superior de la pestaña de empresa.
            if (canGlobal && tabState.value == "company") item { CompanyTab(nav) }
            // Acciones.
            item { ActionsRow(repo, nav, busyState, tabState) }

            // The error banner sits above the data, so an error stays visible even when lists are
            // already loaded.
            errorState.value?.let { msg -> item { KrmErrorBanner(msg) } }
            // Comparing with false makes a null list skip this block, so the notice needs a loaded
            // list that is explicitly disabled, and appears only when the lookup returns text.
            if (current?.enabled == false) {
                T.find("disabled")?.let { msg -> item { DisabledText(msg) } }
            }
            // The spinner shows only before the first list arrives; during a reload with existing
            // data, the groups stay on screen instead.
            if (loadingState.value && current == null) item { KrmLoading() }

            val groups = InstructionsLogic.groups(current)
            // All three conditions keep the empty state from flashing while loading or before any
            // list exists.
            if (!loadingState.value && current != null && groups.isEmpty()) {
                item { EmptyGroups(tabState) }
            }

            // The key joins tab and module, for example "g-company-X" for module X, so switching
            // tabs gives the items new identities; module names must be distinct within one list
            // because LazyColumn rejects duplicate keys.
            groups.forEach { group ->
                item(key = "g-${tabState.value}-${group.module}") {
                    // The group receives the same mutable holders, so its actions can set busy,
                    // request confirmation and update loading, error and both lists.
                    InstructionGroupItem(
                        group = group,
                        nav = nav,
                        repo = repo,
                        scope = scope,
                        session = session,
                        store = store,
                        busy = busyState,
                        toConfirm = toConfirmState,
                        loading = loadingState,
                        error = errorState,
                        mine = mineState,
                        company = companyState,
                    )
                }
            }

            // Solo "mine": instrucciones de la empresa.
            if (tabState.value == "mine") {
                // The rows come from both the company list and the user's own list.
                val companyRows = InstructionsLogic.companyRows(companyState.value, mineState.value)
                if (companyRows.isNotEmpty()) {
                    item(key = "company") {
                        // The value built here is invoked with the item scope, following the same
                        // call pattern as this class.
                        CompanyInstructionsItem(companyOpenState, companyRows, nav)(this)
                    }
                }
            }
        }
    }
}

/** Bascule « Mes consignes » / « De l'entreprise ». */
@Composable
private fun GlobalTabs(tab: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(KrmTheme.spacing)) {
        // Tapping a chip writes tabState, which recomposes invoke with the new tab.
        KrmChip(t("instr_mine", "Mes consignes"), tab.value == "mine") { tab.value = "mine" }
        KrmChip(t("instr_company", "De l'entreprise"), tab.value == "company") { tab.value = "company" }
    }
}

/** Création d'une consigne globale, en tête de l'onglet entreprise. */
@Composable
private fun CompanyTab(nav: NavController) {
    // The route always targets the company tab; this button is only added while that tab is
    // selected.
    KrmSecondaryButton(
        text = "Nouvelle consigne globale (Entreprise)",
        accent = KrmTheme.warning,
        onClick = { nav.navigate("jules_instruction_new/company") },
    )
}

/** Nouvelle consigne pour l'onglet courant et accès aux contrôles en attente. */
@Composable
private fun ActionsRow(
    repo: JulesInstructionsRepository,
    nav: NavController,
    busy: MutableState<Boolean>,
    tab: MutableState<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(KrmTheme.spacing)) {
        // Disabled while busy; the tab value becomes the route suffix, for example
        // "jules_instruction_new/mine".
        KrmPrimaryButton(t("actions.new", "Nouvelle consigne"), enabled = !busy.value) {
            nav.navigate("jules_instruction_new/${tab.value}")
        }
        // Unlike the create button, this one is not gated by busy.
        KrmSecondaryButton(t("reviews", "Contrôles"), onClick = { nav.navigate("jules_reviews") })
    }
}

@Composable
private fun DisabledText(msg: String) {
    Text(msg, color = KrmTheme.warning, style = KrmTheme.captionFont)
}

@Composable
private fun EmptyGroups(tab: MutableState<String>) {
    // Any tab value other than "company" gets the personal message.
    KrmEmptyState(
        title = "Aucune consigne",
        message = if (tab.value == "company") "Les consignes de l'entreprise s'afficheront ici." else "Vous n'avez pas encore de consigne.",
    )
}
