/*
 * Appends a photo to the result whose id matches the captured one, treating a null photo list as
 * empty and assigning a new list to the shared state so observers see the change.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

internal class PhotoAddedUpdater(
    private val results: MutableState<List<InspectionResultDto>>,
    private val result: InspectionResultDto,
) : (InspectionPhotoDto) -> Unit {
    override fun invoke(photo: InspectionPhotoDto) {
        results.value = results.value.map {
            if (it.id == result.id) it.copy(photos = it.photos.orEmpty() + photo) else it
        }
    }
}
