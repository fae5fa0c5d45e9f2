/*
 * Models one decoded page of a folder listing and folds later pages into it. hasMoreFiles reads
 * the page numbers from meta. appending merges files by uuid but keeps this page's folders,
 * breadcrumb and capabilities.
 */
package com.renmefen.mobile.ui.ged

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Folder listing page: folders, files, meta, facets, summary. */
@JsonClass(generateAdapter = false)
data class GedBrowse(
    @Json(name = "current_folder") val currentFolder: GedFolder?,
    val breadcrumb: List<GedCrumb>?,
    val folders: List<GedFolder>?,
    val files: List<GedFile>?,
    @Json(name = "global_folder_id") val globalFolderId: Long?,
    val can: GedCapabilities?,
    val meta: ListMetaDto?,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
) {
    /**
     * A missing meta or page number counts as 1, so with no meta this is false. Page 2 of 5 gives
     * true.
     */
    val hasMoreFiles: Boolean get() = (meta?.currentPage ?: 1) < (meta?.lastPage ?: 1)

    /** Merge a subsequent page: append files not already present, take the newer meta. */
    fun appending(next: GedBrowse): GedBrowse {
        // A hash set keeps each uuid lookup for the next page cheap.
        val seen = files.orEmpty().map { it.uuid }.toHashSet()
        // Existing files come first, then unseen ones, so [a,b] plus [b,c] gives [a,b,c].
        val merged = files.orEmpty() + next.files.orEmpty().filter { it.uuid !in seen }
        // If the next page has no meta, the current meta is kept.
        return copy(files = merged, meta = next.meta ?: meta)
    }
}
