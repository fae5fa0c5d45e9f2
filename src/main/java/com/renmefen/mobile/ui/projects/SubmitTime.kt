/*
 * Wraps submission of one time entry as a suspend call on the repository, passing the stored uuid
 * and the entry's id.
 */
package com.renmefen.mobile.ui.projects

internal class SubmitTime(
    private val uuid: String,
    private val e: ProjectTimeEntry
) : suspend (ProjectRepository) -> ProjectTimeStatusResult {
    override suspend fun invoke(repository: ProjectRepository) = repository.submitTime(uuid, e.id)
}
