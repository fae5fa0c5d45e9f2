/*
 * Deletes one project material by passing its id to the repository.
 */
package com.renmefen.mobile.ui.projects

internal suspend fun ProjectRepository.deleteProjectMaterial(
    projectUuid: String,
    material: ProjectMaterial
) {
    deleteMaterial(projectUuid, material.id)
}
