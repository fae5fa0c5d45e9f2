/*
 * Updates a project's time entry by handing the field map, keyed by project uuid and entry id, to
 * the repository.
 */
package com.renmefen.mobile.ui.projects

import java.util.LinkedHashMap

suspend fun updateProjectTimeEntry(
    repository: ProjectRepository,
    project: ProjectDetail,
    entry: ProjectTimeEntry,
    fields: LinkedHashMap<String, Any>,
) {
    repository.updateTimeEntry(project.uuid, entry.id, fields)
}
