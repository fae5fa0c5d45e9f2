/*
 * Deletes a project's time entry through the repository, by project uuid and entry id.
 */
package com.renmefen.mobile.ui.projects

suspend fun deleteProjectTimeEntry(
    repository: ProjectRepository,
    project: ProjectDetail,
    entry: ProjectTimeEntry,
) {
    repository.deleteTimeEntry(project.uuid, entry.id)
}
