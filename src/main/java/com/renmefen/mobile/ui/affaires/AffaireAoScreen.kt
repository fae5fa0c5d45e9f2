/*
 * Shows the detail of one tender dossier, fetched by uuid through AffaireRepository.ao, as a
 * pull-to-refresh list with a header card, a document list and, when present, an analysis card.
 * One suspend load() serves the first load, the reconnect callback, the error retry and the pull
 * refresh; only the retry and the refresh run under ApiCacheBypass. The visible state is chosen in
 * a fixed order: loading first, then loadError, then a null dossier, then the content. Documents
 * become GedFile entries that open in GedViewerDialog, whose prev/next set is allFiles.
 * analysisText turns analysis items into the lines that BulletBlock prints.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.ged.FileRow
import com.renmefen.mobile.ui.projects.StatusPill

/** Readable text for one DCE analysis item, which is either a plain string or an object (a milestone
 *  like {label, date}, ...). For an object, build a readable line: the label/title/point first, then
 *  the date; failing that, all its values. Null for null or blank strings, so the caller filters them. */
internal fun analysisText(v: Any?): String? = when (v) {
    null -> null
    is String -> v.takeIf { it.isNotBlank() }
    is Map<*, *> -> {
        // Keys are tried in this order and the first non-blank String wins, so a map with both
        // label and title shows the label; values that are not strings are ignored here.
        val main = listOf("label", "title", "text", "description", "name", "point")
            .firstNotNullOfOrNull { k -> (v[k] as? String)?.takeIf { s -> s.isNotBlank() } }
        val date = listOf("date", "due_date", "deadline", "when")
            .firstNotNullOfOrNull { k -> (v[k] as? String)?.takeIf { s -> s.isNotBlank() } }
        // docFmtDate may return null, and then the raw date string is shown unchanged.
        val datePart = date?.let { docFmtDate(it) ?: it }
        // A map with only a label and a date gives "Visite — " followed by the formatted date. A
        // map with neither, such as {a=3, b=null, c="x"}, falls back to "3 · x". A map whose
        // values are all null ends as a blank string and so returns null.
        listOfNotNull(main, datePart).joinToString(" — ").ifBlank { v.values.filterNotNull().joinToString(" · ") }
            .takeIf { it.isNotBlank() }
    }
    else -> v.toString()
}

/** Detail of one appel d'offre: its status teamed with its documents and, when the AI analysis has
 *  run, created / due date, milestones, essentials and points to watch. Read-only. */
@Composable
fun AffaireAoScreen(nav: NavController, uuid: String) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes, and null when there is no session.
    val repository = remember(auth.session) { auth.session?.let(::AffaireRepository) }

    // Keyed on uuid, so opening another dossier clears the old one; the other state flags are not
    // keyed.
    var dossier by remember(uuid) { mutableStateOf<AffaireAoDossier?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The in-app doc viewer: the dossier's own file list doubles as the prev/next set.
    var viewing by remember { mutableStateOf<GedFile?>(null) }

    // The SAME loader for the initial display and the pull-to-refresh — a refresh can't regress to a spinner.
    suspend fun load() {
        // Without a repository, load returns before touching any state, so loading keeps its
        // current value.
        val repo = repository ?: return
        loadError = null
        try {
            dossier = repo.ao(uuid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The previous dossier is kept, but the when below checks loadError first, so the
            // error screen is shown instead.
            loadError = auth.errorText(e)
        }
        // Cleared after both success and failure, so KrmLoading appears only until the first
        // attempt finishes.
        loading = false
    }

    // Runs again whenever the repository or the uuid changes.
    LaunchedEffect(repository, uuid) { load() }
    OnReconnect { load() }

    val d = dossier
    // Recomputed only when the dossier object changes; documents whose toGedFile returns null are
    // dropped, so the viewer set can be shorter than the list.
    val allFiles = remember(d) { d?.documents.orEmpty().mapNotNull { it.toGedFile() } }
    // Remembered so the scaffold gets the same callback on each recomposition.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

    KrmScaffold(
        title = "Dossier d'appel d'offres",
        onBack = onBack,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch(ApiCacheBypass) { refreshing = true; load(); refreshing = false } },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
        Box(Modifier.fillMaxSize()) {
            when {
                loading -> KrmLoading()
                // Retry uses the same cache bypass as pull-to-refresh.
                loadError != null -> KrmErrorState(loadError!!) { scope.launch(ApiCacheBypass) { load() } }
                // Reached when loading finished without an error but no dossier was stored.
                d == null -> KrmEmptyState("Aucune donnée", "Le dossier reste accessible sur le web.")
                else -> LazyColumn(contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item(key = "ao_head") {
                        Surface(shape = RoundedCornerShape(16.dp), color = KrmTheme.cardBackground, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // oboTone is a nullable Boolean; only an explicit true turns on
                                // the pill's tone.
                                StatusPill(d.statutLabel.orEmpty(), d.oboTone == true)
                                KrmInfoRow("Référence", d.reference)
                                KrmInfoRow("Onglet Adobadist", d.onglet)
                                KrmInfoRow("Publié BOAMP", d.boampState)
                                KrmInfoRow("Synchronisation", d.syncState)
                                KrmInfoRow("Budget maîtrise", d.budgetState)
                            }
                        }
                    }
                    item(key = "ao_docs_h") {
                        Text(
                            "DOCUMENTS",
                            style = KrmTheme.font(11, FontWeight.Bold),
                            color = KrmTheme.Gray.textMuted,
                        )
                    }
                    // A null list and an empty list both show the hint. Otherwise each document is
                    // keyed by id, and a document that cannot become a GedFile renders no row.
                    if (d.documents.isNullOrEmpty()) {
                        item(key = "ao_docs_empty") { HintLine("Aucun document dans ce dossier.") }
                    } else items(d.documents, key = { it.id }) { doc ->
                        // The file opens in the in-app viewer.
                        FileRow(
                            file = doc.toGedFile() ?: return@items, repo = null, selecting = false, selected = false,
                            onClick = { doc.toGedFile()?.let { viewing = it } },
                        )
                    }
                    // The AI analysis, when it has run.
                    val a = d.analysis
                    // With no analysis, neither the ANALYSE header nor its card is added.
                    if (a != null) {
                        item(key = "ao_a_h") {
                            Text(
                                "ANALYSE",
                                style = KrmTheme.font(11, FontWeight.Bold),
                                color = KrmTheme.Gray.textMuted,
                            )
                        }
                        item(key = "ao_a_body") {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = KrmTheme.cardBackground,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(
                                    Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                                ) {
                                    // Like the analysis dates above, a date that docFmtDate cannot
                                    // format is shown raw.
                                    KrmInfoRow("Créé le", a.createdAt?.let { docFmtDate(it) ?: it })
                                    KrmInfoRow("Date limite", a.dueDate?.let { docFmtDate(it) ?: it })
                                    // Each block hides itself when none of its items yield text.
                                    BulletBlock("Jalons", a.deadlines)
                                    BulletBlock("Essentiels", a.keyPoints)
                                    BulletBlock("Points de vigilance", a.obligations)
                                }
                            }
                        }
                    }
                }
            }
        }
        }
    }

    // Drawn outside the scaffold and shown only while a file is selected. Dismissing clears the
    // selection, and allFiles supplies the neighbours for paging.
    viewing?.let { GedViewerDialog(it, onDismiss = { viewing = null }, files = allFiles) }
}

/** Ligne d'indication discrète (liste vide). */
@Composable
private fun HintLine(text: String) = Text(text, color = KrmTheme.Gray.textMuted, style = KrmTheme.font(13))

/** One titled bullet list (milestones / essentials / points to watch) — skipped when empty. */
@Composable
private fun BulletBlock(title: String, values: List<Any>?) {
    // analysisText returns null for nulls, blank strings and empty maps, and mapNotNull drops them
    // before the emptiness check.
    val items = values.orEmpty().mapNotNull { analysisText(it) }
    // Returning early means an empty list shows no title at all.
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // The title is uppercased to match the section headers on the screen.
        Text(title.uppercase(), color = KrmTheme.Gray.textMuted, style = KrmTheme.font(10, FontWeight.Bold))
        items.forEach { item ->
            Text("•  $item", color = KrmTheme.Gray.g800, style = KrmTheme.font(13.5))
        }
    }
}
