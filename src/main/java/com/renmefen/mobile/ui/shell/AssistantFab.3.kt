package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AssistantSheet(
    state: AssistantState,
    nav: NavController,
    screenContext: AiScreenContext?,
    aiAvailable: Boolean,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onOpenLink: (JulesLink) -> Unit
) {
    val auth = LocalAuthStore.current
    // Rebuilt only when the session changes. It is null when signed out, and both tabs receive
    // that null.
    val repo = remember(auth.session) { auth.session?.let { AssistantRepository(it) } }
    // The argument is skipPartiallyExpanded, so search always opens fully expanded while the Jules
    // tab may rest half-open. It is read from the tab open when the sheet state is created.
    val sheetState = rememberModalBottomSheetState(state.tab != "ai")
    // These keys must match the "ai" checks below and in the when.
    val tabs = if (aiAvailable) listOf("search" to "Recherche", "ai" to "Jules") else listOf("search" to "Recherche")

    // Ne reste jamais collé sur un onglet masqué.
    if (!aiAvailable && state.tab == "ai") state.tab = "search"
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // imePadding keeps the input above the keyboard. navigationBarsPadding clears the system
        // bar.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight().imePadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // En-tête léger : "Jules" brandé + NOM DE LA PAGE (panneau flottant).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(Icons.Filled.AutoAwesome, null, tint = krmPrimary, modifier = Modifier.size(20.dp))
                // The weight pushes the page label to the end of the row.
                Text("Jules", Modifier.weight(1f), style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
                // Sans mail focalisé, rappelle la page courante.
                if (state.jules.mailFocus == null && screenContext != null) {
                    Text(
                        screenContext.aboutLabel,
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Sélecteur de mode : glissière native au-dessus de l'interface d'échange.
            if (tabs.size > 1) KrmSegmented(tabs, state.tab, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 10.dp), { state.tab = it })
            else Spacer(Modifier.height(8.dp))
            // Any tab value other than "ai" shows search.
            when (state.tab) {
                "ai" -> AssistantChatTab(
                    state, repo, screenContext, scope, onOpenLink,
                    onGiveInstruction = { onDismiss(); runCatching { nav.navigate("jules_instruction_new/mine") } },
                    onMailDraft = { uuid -> onDismiss(); scope.launch { assistantSheetAction(uuid, nav) } }
                )
                else -> AssistantSearchTab(state, repo, nav, onDismiss)
            }
        }
    }
}
