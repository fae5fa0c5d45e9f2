package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import androidx.compose.ui.text.font.FontWeight

// ── Historique d'un document, en modale bottom‑sheet ─────────────────────────

@Composable
fun DocHistorySheet(
    uuid: String,
    onDismiss: () -> Unit,
    onRouteMissing: () -> Unit,
) {
    val store = LocalAuthStore.current
    val session = store.session
    // Rebuilt whenever the session changes, and null when there is no session.
    val repo = remember(session) { store.session?.let { DocumentRepository(it) } }
    var items by remember { mutableStateOf<List<DocHistoryItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on uuid only, so a change of session alone does not restart the fetch. Without a
    // session nothing is requested and items stays null.
    LaunchedEffect(uuid) {
        val repo = repo ?: return@LaunchedEffect
        try {
            // A null list from the server becomes empty, so the empty-state text shows instead of
            // the loader.
            items = repo.history(uuid).items ?: emptyList()
        } catch (e: Exception) {
            // A missing route is handed to the caller instead of shown as a banner. error stays
            // null in that case.
            if (e is ApiException && e.isRouteMissing) {
                onRouteMissing()
            } else {
                error = store.errorText(e)
            }
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // The sheet is capped at 85% of the screen height, and the list scrolls inside it.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding(), horizontalAlignment = Alignment.Start) {
            WfHeader("Historique", onClose = onDismiss)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                error?.let { KrmErrorBanner(it) }
                // A null value means the history has not loaded yet; an empty list means it loaded
                // with no events.
                when (val list = items) {
                    // Pas d'indicateur de chargement une fois qu'une erreur est affichée.
                    null -> if (error == null) KrmLoading()
                    else -> when {
                        list.isEmpty() -> Text("Aucun événement enregistré.", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        else -> KrmCard(padding = 0.dp) { DocHistoryCardContent(list) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DocHistoryCardContent(items: List<DocHistoryItem>) {
    Column(Modifier.fillMaxWidth()) {
        items.forEachIndexed { index, item ->
            Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth().padding(end = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(item.label ?: historyActionLabel(item.action), style = KrmTheme.font(12, FontWeight.SemiBold), color = krmPrimary)
                        // The user name is preferred, with the email as fallback. The line is
                        // omitted when both are null.
                        val who = item.user
                        if (who != null) Text(who, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                    }
                    // A blank date is hidden rather than shown as an empty label.
                    docFmtDateTime(item.at)?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                }
                changedFields(item.changes).joinToString(", ").takeIf { it.isNotBlank() }?.let {
                    Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                }
            }
            // Dividers go only between rows. For example, 3 items give 2 dividers.
            if (index < items.size - 1) HorizontalDivider()
        }
    }
}
