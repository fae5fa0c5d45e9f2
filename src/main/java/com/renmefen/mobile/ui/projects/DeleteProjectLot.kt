/*
 * Deletes one project lot by id; the lot must already have an id, or the !! throws.
 */
package com.renmefen.mobile.ui.projects

internal suspend fun ProjectRepository.deleteProjectLot(
    projectUuid: String,
    lot: ProjectLot
) {
    deleteLot(projectUuid, lot.id!!)
}
