package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Pair

/**
 * Lazy list item showing the "Lots" section with the lot count.
 *
 * State (editingLot, lotEdit) lives in ProjectDetailScreen.
 */
@Composable
internal fun LazyItemScope.LotsSectionItem(
    lots: List<ProjectLot>,
    lotCreate: Boolean,
    lotUpdate: Boolean,
    canLot: Boolean,
    editingLot: MutableState<ProjectLot?>,
    lotEdit: MutableState<Pair<Boolean, ProjectLot?>?>
) {
    // The count shows the number of lots, including rows without an id. Both state holders are
    // passed through unchanged, so edits land in state the caller owns.
    ProjSection(
        title = "Lots",
        trailing = lots.size.toString(),
        content = { LotsSectionContent(lots, lotCreate, lotUpdate, canLot, editingLot, lotEdit) }
    )
}
