package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

/** « Médias de la discussion » — médias joints aux conversations de l'affaire. */
internal class MediaSectionContent(
    private val convMedia: List<AffaireConvMedia>,
    private val gedRepo: GedRepository,
    private val viewingSiblings: MutableState<List<GedFile>>,
    private val viewing: MutableState<GedFile?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C480@29193L732,480@29130L795:AffaireDetailScreen.kt#hmokiu")
        // When the caller reports no change and the composer allows skipping, the section keeps
        // its previous content and the list below is not rebuilt.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -876769246,
                changed,
                -1,
                "com.renmefen.mobile.ui.affaires.AffaireDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AffaireDetailScreen.kt:479)"
            )
        }
        // Each medium gets its position in convMedia as its index, so reordering convMedia changes
        // the index each file receives.
        val files = convMedia.mapIndexed { i, c -> c.toGedFile(i) }
        // The header meta is the file count: three media show "3", and an empty list shows "0".
        Section(
            title = "Médias de la discussion",
            meta = "${files.size}",
            content = rememberComposableLambda(
                -1673815270,
                true,
                MediaPreviewContent(
                    files,
                    gedRepo,
                    viewingSiblings,
                    viewing,
                ),
                composer,
                54
            ),
            composer = composer,
            changed = 390,
            default = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
