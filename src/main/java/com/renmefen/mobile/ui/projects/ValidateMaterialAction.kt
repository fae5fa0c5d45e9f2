/*
 * Asks the repository to validate one material entry of the given project; run must be called from
 * a coroutine.
 */
package com.renmefen.mobile.ui.projects

/** Valide une imputation matière. */
private class ValidateMaterialAction(
    private val repository: ProjectRepository,
    private val uuid: String,
    private val material: ProjectMaterial,
) {
    suspend fun run() {
        repository.validateMaterial(uuid, material.id)
    }
}
