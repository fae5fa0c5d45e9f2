/*
 * Uploads a photo as the proof for one project expense, then sets a confirmation message in the UI
 * state.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.UploadFile

internal suspend fun ProjectRepository.attachProjectExpenseFile(
    projectUuid: String,
    expense: ProjectExpense,
    photo: UploadFile,
    infoState: MutableState<String>
) {
    attachExpenseFile(projectUuid, expense.id, photo)
    // Reached only if attachExpenseFile returns normally, so a thrown exception leaves the message
    // unchanged.
    infoState.value = "Justificatif joint."
}
