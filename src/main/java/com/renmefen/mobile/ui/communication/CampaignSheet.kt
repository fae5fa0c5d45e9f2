/*
 * Shows one campaign's detail in a modal bottom sheet, fetching it through a repository built from
 * the current auth session. The fetch writes either the detail or an error text into two
 * remembered state values, which the sheet body reads to show an error banner, a spinner, or the
 * content. The content is header text, an optional stats card and a card of labelled info rows.
 * Closing is reported to the caller through onDismiss.
 */
package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.ui.documents.docFmtDate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Fiche campagne : récupère le détail de la campagne (stats, expéditeur, listes, modèle)
 * dans une bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CampaignSheet(
    uuid: String,
    onDismiss: () -> Unit,
) {
    val authStore = LocalAuthStore.current
    val session = authStore.session
    // Rebuilt only when the session changes; with no session the repository is null, so the fetch
    // leaves the detail null.
    val repo = remember(session) { authStore.session?.let { CommunicationRepository(it) } }

    var c by remember { mutableStateOf<CampaignDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on uuid, so showing another campaign restarts the fetch; a failure becomes displayable
    // text from the auth store instead of propagating.
    LaunchedEffect(uuid) {
        try {
            c = repo?.campaign(uuid)
        } catch (e: Exception) {
            error = authStore.errorText(e)
        }
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { KrmErrorBanner(it) }
            // The local copy lets the delegated state be smart-cast to non-null in the else
            // branch.
            val d = c
            if (d == null) {
                // Spinner only while nothing has failed yet
                if (error == null) KrmLoading()
            } else {
                Text(d.name ?: "Campagne", color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
                // Either part is dropped when null, so a subject with no status shows just the
                // subject.
                Text(
                    listOfNotNull(d.subject, d.statusLabel).joinToString(" · "),
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                )
                d.stats?.let { s -> KrmCard(padding = 12.dp) { CampaignStatsRows(s) } }

                // Each entry is a label/value pair or null when its source is missing; mapNotNull
                // drops the nulls while keeping this order.
                val rows = listOf(
                    d.fromName?.let { "Expéditeur" to listOfNotNull(it, d.fromEmail).joinToString(" · ") },
                    d.lists?.takeIf { it.isNotEmpty() }?.let { "Listes" to it.joinToString(", ") },
                    d.template?.let { "Modèle" to it },
                    (d.sentAt ?: d.scheduledAt)?.let {
                        (if (d.sentAt != null) "Envoyée le" else "Planifiée le") to (docFmtDate(it) ?: it)
                    },
                ).mapNotNull { it }
                if (rows.isNotEmpty()) KrmCard(padding = 12.dp) { CampaignInfoRows(rows) }
            }
        }
    }
}
