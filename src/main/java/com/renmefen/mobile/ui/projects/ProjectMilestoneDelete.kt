/*
 * Deletes a project's milestone through the repository; a milestone without an id is skipped.
 */
package com.renmefen.mobile.ui.projects

suspend fun deleteProjectMilestone(
    repository: ProjectRepository,
    project: ProjectDetail,
    milestone: ProjectMilestone,
) {
    repository.deleteMilestone(project.uuid, milestone.id ?: return)
}
