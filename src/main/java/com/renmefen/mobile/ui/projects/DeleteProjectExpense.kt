/*
 * Deletes one project expense by passing its id to the repository.
 */
package com.renmefen.mobile.ui.projects

internal suspend fun ProjectRepository.deleteProjectExpense(
    projectUuid: String,
    expense: ProjectExpense
) {
    deleteExpense(projectUuid, expense.id)
}
