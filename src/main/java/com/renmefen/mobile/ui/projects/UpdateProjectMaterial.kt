/*
 * Updates one project material by passing its id and the changed fields to the repository.
 */
package com.renmefen.mobile.ui.projects

internal suspend fun ProjectRepository.updateProjectMaterial(
    projectUuid: String,
    material: ProjectMaterial,
    fields: Map<String, Any>
) {
    updateMaterial(projectUuid, material.id, fields)
}
