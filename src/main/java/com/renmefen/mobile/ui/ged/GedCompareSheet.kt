/*
 * Builds the server-side comparison between GED files or file versions and the sheet that shows
 * its result. compare posts each source's uuid and version to the compare route; versionSources
 * pairs the current file (null version) with one historical version. GedCompareSheet runs compare
 * once per sources list, then lets the user pick among the returned pairs and lists that pair's
 * page diff images, document line changes, text differences and notes. Page images are loaded by
 * GedCompareImage through GedImageCache using the same repository. VersionRow renders one history
 * entry and leaves its actions to the caller.
 */
package com.renmefen.mobile.ui.ged

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.KrmTheme

/** Comparaison côté serveur des [sources] (fichier et version). */
suspend fun GedRepository.compare(sources: List<GedCompareSource>): GedCompareResult =
    ApiClient.call(
        session, GedCompareResult::class.java, "POST", "api/v1/mobile/media/compare", emptyMap(),
        mapOf("items" to sources.map { mapOf("uuid" to it.uuid, "version" to it.version) }),
    )

/** Sources à comparer : la version courante de [file] et la version [item]. */
fun versionSources(file: GedFile, item: GedVersion): List<GedCompareSource> = listOf(
    GedCompareSource(file.uuid, null, file.displayName),
    GedCompareSource(file.uuid, item.versionNumber, item.originalFilename ?: file.displayName),
)

/** Ligne d'historique : numéro, nom, auteur, date et note ; [trailing] porte les actions. */
@Composable
fun VersionRow(item: GedVersion, store: AuthStore, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A version with no number is shown as "v?".
        Text("v${item.versionNumber ?: "?"}", style = KrmTheme.bodyStrongFont, color = KrmTheme.Gray.g900)
        Column(Modifier.weight(1f)) {
            Text(item.originalFilename ?: "Version", style = KrmTheme.bodyFont, maxLines = 1)
            // Uploader, formatted date and readable size are joined with " · "; missing parts are
            // dropped, so an entry with only a size shows just the size.
            val sub = listOfNotNull(item.uploadedBy?.name, fmtShareDate(item.createdAt), item.size?.let(::humanSize)).joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            item.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g700) }
        }
        // Placed after the weighted column, so the actions keep their own width at the row's end.
        trailing()
    }
}

/** Libellé de la puce d'une paire : « nom A ↔ nom B ». */
internal class GedCompareChipLabel(
    private val labels: Map<Int, String>,
    private val pairs: List<GedComparePair>,
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        // index must be within pairs, since plain indexing throws otherwise.
        val p = pairs[index]
        // With labels {0 to "a.pdf (v2)"} and a pair a=0, b=1, this shows "a.pdf (v2) ↔ B".
        Text("${labels[p.a] ?: "A"} ↔ ${labels[p.b] ?: "B"}", style = KrmTheme.captionFont)
    }
}

/** Feuille de comparaison : résumé, puis pages (image des différences), lignes de document ou de texte. */
@Composable
fun GedCompareSheet(repo: GedRepository?, sources: List<GedCompareSource>, onDismiss: () -> Unit) {
    val store = LocalAuthStore.current
    var result by remember(sources) { mutableStateOf<GedCompareResult?>(null) }
    var error by remember(sources) { mutableStateOf<String?>(null) }
    // Unlike result and error, the selected pair is not keyed on sources, so it carries over to a
    // new comparison; getOrNull below stops rendering when it falls outside the new pair list.
    val pairIndex = remember { mutableIntStateOf(0) }
    LaunchedEffect(sources) {
        // Without a repository nothing is fetched, result and error stay null, and the sheet keeps
        // showing KrmLoading.
        val r = repo ?: return@LaunchedEffect
        // On failure result stays null, so the banner shows and the spinner is hidden by the error
        // check below.
        try { result = r.compare(sources) } catch (e: Exception) { error = gedActionError(e) { store.errorText(it) } }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = KrmTheme.spacing).padding(bottom = 16.dp)) {
            Text("Comparer", style = KrmTheme.headingFont)
            error?.let { KrmErrorBanner(it) }
            val res = result
            if (res == null) {
                if (error == null) KrmLoading()
                return@Column
            }
            val pairs = res.pairs.orEmpty()
            // Maps each server item index to its name plus a version suffix; name "devis.pdf" with
            // version 3 gives "devis.pdf (v3)", a null name gives just " (v3)".
            val labels = res.items.orEmpty().associate { it.index to (it.name ?: "") + (it.version?.let { v -> " (v$v)" } ?: "") }
            // Selection chips appear only when there is more than one pair to choose from.
            if (pairs.size > 1) {
                val chip = GedCompareChipItem(pairIndex, labels, pairs)
                // The chip item gets pairIndex, so a tap on it changes the pair shown below.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(pairs.size) { i -> chip(this, i) } }
            }
            val pair = pairs.getOrNull(pairIndex.intValue) ?: return@Column
            // The French locale gives a decimal comma: a similarity of 87.24 becomes "87,2 % de
            // similarité".
            Text(
                listOfNotNull(
                    if (pair.identical == true) "Identiques" else null,
                    pair.similarityPercent?.let { String.format(java.util.Locale.FRANCE, "%.1f %% de similarité", it) },
                    pair.summary,
                ).joinToString(" · "),
                style = KrmTheme.bodyFont, modifier = Modifier.padding(vertical = 8.dp),
            )
            // One scrolling list holds four sections in a fixed order: pages, document lines, text
            // differences, notes; a null or empty section adds nothing.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The diff image is preferred over image b; a page with neither shows only its
                // caption.
                itemsIndexed(pair.pages.orEmpty()) { _, page ->
                    Text("Page ${page.page} · ${String.format(java.util.Locale.FRANCE, "%.1f %%", page.diffPercent)}", style = KrmTheme.captionFont)
                    (page.images?.diff ?: page.images?.b)?.let { url -> GedCompareImage(url, repo) }
                }
                itemsIndexed(pair.document?.lines.orEmpty()) { _, line ->
                    Column {
                        Text(listOfNotNull(line.type, line.label).joinToString(" · "), style = KrmTheme.bodyStrongFont)
                        // changes is a map; only its values are shown, in the map's iteration
                        // order, with a dash for a missing old or new value.
                        line.changes.orEmpty().values.forEach { c ->
                            Text("${c.label ?: ""} : ${c.old ?: "—"} → ${c.new ?: "—"}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g700)
                        }
                    }
                }
                // A replaced text shows both a red removed line and a green added line.
                itemsIndexed(pair.differences.orEmpty()) { _, d ->
                    Column {
                        d.old?.let { Text("− $it", style = KrmTheme.captionFont, color = KrmTheme.danger) }
                        d.new?.let { Text("+ $it", style = KrmTheme.captionFont, color = KrmTheme.success) }
                    }
                }
                itemsIndexed(pair.notes.orEmpty()) { _, n -> Text(n, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            }
        }
    }
}

@Composable
private fun GedCompareImage(url: String, repo: GedRepository?) {
    // Keyed on url, so a new url goes back to the spinner until its bitmap arrives.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    // With no repository nothing is loaded and the spinner stays.
    LaunchedEffect(url, repo) { repo?.let { bmp = GedImageCache.image(url, it, 1024) } }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(KrmTheme.Gray.g100)) {
        // FillWidth scales the bitmap to the box width while keeping its aspect ratio.
        bmp?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) } ?: KrmLoading(Modifier.size(48.dp))
    }
}
