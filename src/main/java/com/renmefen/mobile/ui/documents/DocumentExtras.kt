/*
 * Maps e-facture status codes to French labels and provides a bottom sheet for choosing the
 * project a document is attached to. The sheet keeps the query, results, loading flag and error
 * message in remembered state. Each edit to the query restarts a debounced search through a
 * repository built from the current session. Tapping a result passes that hit to onPick, the
 * Detach button passes null, and closing goes through onDismiss.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * French label for an e-facture status code: the enum label (first letter lowercased) when one is
 * known, otherwise a built-in mapping of the status codes.
 */
fun efactureStatusLabel(code: String?): String {
    // The code is lowercased before the lookup. A known enum label wins, with only its first
    // character lowercased, so a label "En attente" comes back as "en attente".
    KrmEnums.label("efacture_status", code?.lowercase())?.let { return it.replaceFirstChar { c -> c.lowercase() } }
    // The fallback also ignores case because it matches the lowercased code. An unknown code is
    // returned as given, so "DRAFT" stays "DRAFT", while null or an empty string becomes a dash.
    return when (code?.lowercase()) {
        "queued", "pending" -> "en attente"
        "sent", "submitted" -> "transmise"
        "delivered", "accepted" -> "acceptée"
        "refused", "rejected" -> "refusée"
        "error", "failed" -> "en erreur"
        "", null -> "—"
        else -> code ?: "—"
    }
}

/**
 * Bottom sheet that searches projects and returns the picked {@code DocProjectHit}.
 *
 * [current] is shown as the current project, with a Detach button, when non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun DocProjectPickerSheet(
    current: DocProjectRef?, onDismiss: () -> Unit, onPick: (DocProjectHit?) -> Unit,
) {
    val store = LocalAuthStore.current
    // The repository is rebuilt whenever the session changes and is null without a session. In
    // that case the search effect returns at once and no search ever runs.
    val repo = remember(store.session) { store.session?.let { DocumentExtrasRepository(it) } }
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<DocProjectHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on q, so each keystroke cancels the running effect, even during the delay. Only a
    // query left unchanged for searchDebounce reaches the repository. A query under two characters
    // after trimming clears the hits without a request, for example "a " trims to "a".
    LaunchedEffect(q) {
        if (repo == null) return@LaunchedEffect
        if (q.trim().length < 2) {
            hits = emptyList(); return@LaunchedEffect
        }
        delay(store.runtime.searchDebounce)
        searching = true; err = null
        try {
            hits = repo.searchProjects(q.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The hits are not cleared here, so results from the previous query stay listed under
            // the error banner.
            err = store.errorText(e)
        } finally {
            // This runs on success, failure and cancellation, so the progress bar never stays
            // visible after the search ends.
            searching = false
        }
    }

    // With skipPartiallyExpanded the sheet opens fully expanded instead of stopping at a
    // half-height state.
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Rattacher à un projet", Modifier.weight(1f), KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
                IconButton(onDismiss) { Icon(Icons.Outlined.Close, contentDescription = "Fermer", tint = KrmTheme.Gray.g700) }
            }
            // The body is capped at 560dp and scrolls, so a long result list does not push the
            // header off screen.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (current != null)
                    Text(
                        "Projet actuel : ${listOfNotNull(current.code, current.name).joinToString(" · ")}",
                        style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700,
                    )
                if (current != null)
                    // Calling onPick with null is how the caller is asked to detach the current
                    // project.
                    TextButton(onClick = { onPick(null) }) { Text("Détacher le projet") }
                KrmSearchBar(q, { q = it }, placeholder = "Rechercher un projet (nom ou code)…")
                err?.let { KrmErrorBanner(it) }
                if (searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = krmPrimary)
                if (hits.isNotEmpty())
                    KrmCard(padding = 0.dp) {
                        hits.forEachIndexed { i, hit ->
                            val label = listOfNotNull(hit.code, hit.name).joinToString(" · ").ifBlank { "Projet #${hit.id}" }
                            Text(
                                label, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium),
                                modifier = Modifier.fillMaxWidth().clickable { onPick(hit) }.padding(horizontal = 12.dp, vertical = 11.dp),
                            )
                            // Dividers go only between rows, never after the last one.
                            if (i < hits.lastIndex) KrmDivider(indent = 12.dp)
                        }
                    }
                else if (q.trim().length >= 2 && !searching && err == null)
                    // The empty message appears only for a query long enough to search, with no
                    // search running and no error shown.
                    Text("Aucun projet trouvé.", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
            }
        }
    }
}
