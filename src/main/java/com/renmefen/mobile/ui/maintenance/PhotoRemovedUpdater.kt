/*
 * Drops every photo with the given id from the matching result and leaves the other results
 * untouched; an unknown id still assigns a new, equal list to the state.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

internal class PhotoRemovedUpdater(
    private val results: MutableState<List<InspectionResultDto>>,
    private val result: InspectionResultDto,
) : (Long) -> Unit {
    override fun invoke(photoId: Long) {
        results.value = results.value.map {
            if (it.id == result.id) it.copy(photos = it.photos.orEmpty().filter { ph -> ph.id != photoId }) else it
        }
    }
}
