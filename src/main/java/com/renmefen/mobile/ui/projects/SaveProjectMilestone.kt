package com.renmefen.mobile.ui.projects

/**
 * A null milestone is treated as new; both paths use project.uuid.
 */
internal suspend fun ProjectRepository.saveProjectMilestone(
    milestone: ProjectMilestone?,
    project: ProjectDetail,
    fields: Map<String, String>
) {
    // A milestone without an id has not been saved yet, so it is created
    if (milestone?.id == null) {
        createMilestone(project.uuid, fields)
    } else {
        updateMilestone(project.uuid, milestone.id, fields)
    }
}
