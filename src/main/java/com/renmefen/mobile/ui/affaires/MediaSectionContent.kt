/*
 * Shows the media attached to an affaire's conversations as a titled section holding a horizontal
 * strip of thumbnails. MediaSectionContent converts each AffaireConvMedia to a GedFile, passing
 * its position, and titles the section with the count. It then hands the list to
 * MediaPreviewContent. A tap on a thumbnail writes the whole list into viewingSiblings and the
 * tapped file into viewing. These two MutableStates, supplied by the caller, are how the selection
 * leaves this code.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.maintenance.Section

import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

/** « Médias de la discussion » — médias joints aux conversations de l'affaire. */
internal class MediaSectionContent(
    private val convMedia: List<AffaireConvMedia>,
    private val gedRepo: GedRepository,
    private val viewingSiblings: MutableState<List<GedFile>>,
    private val viewing: MutableState<GedFile?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The list is not remembered, so it is rebuilt on every recomposition. Each item gets its
        // index, and three media give the subtitle "3".
        val files = convMedia.mapIndexed { i, c -> c.toGedFile(i) }
        Section(
            title = "Médias de la discussion",
            subtitle = "${files.size}",
        ) {
            MediaPreviewContent(
                files,
                gedRepo,
                viewingSiblings,
                viewing,
            )
        }
    }
}

/** Vignettes des médias ; un appui ouvre le visionneur avec les autres médias en voisins. */
@Composable
internal fun MediaPreviewContent(
    files: List<GedFile>,
    gedRepo: GedRepository,
    viewingSiblings: MutableState<List<GedFile>>,
    viewing: MutableState<GedFile?>,
) {
    LazyRow(
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each thumbnail is 72.dp square. A tap stores the full list, including the tapped file,
        // as siblings, then the tapped file as the one being viewed.
        items(files) { f ->
            GedThumb(f, gedRepo, Modifier.size(72.dp).clickable { viewingSiblings.value = files; viewing.value = f })
        }
    }
}
