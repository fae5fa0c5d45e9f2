package com.renmefen.mobile.ui.projects

/**
 * A null lot also counts as new and is created.
 */
internal suspend fun ProjectRepository.saveProjectLot(
    projectUuid: String,
    lot: ProjectLot?,
    fields: Map<String, Any>
) {
    // A lot without an id has not been saved yet, so it is created
    if (lot?.id == null) createLot(projectUuid, fields) else updateLot(projectUuid, lot.id, fields)
}
