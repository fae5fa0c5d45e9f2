/*
 * Sends pending files, target folder and optional position to a non-null repository.
 */
package com.renmefen.mobile.ui.ged

import com.renmefen.mobile.data.GeoFix

internal suspend fun gedBrowserUpload(repo: GedRepository?, files: List<PendingUpload>, folderId: Long?, geo: GeoFix?) {
    repo!!.upload(files, folderId, geo)
}
