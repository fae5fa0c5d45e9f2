/*
 * Updates one project expense by passing its id and the changed fields to the repository.
 */
package com.renmefen.mobile.ui.projects

internal suspend fun ProjectRepository.updateProjectExpense(
    projectUuid: String,
    expense: ProjectExpense,
    fields: Map<String, Any>
) {
    updateExpense(projectUuid, expense.id, fields)
}
