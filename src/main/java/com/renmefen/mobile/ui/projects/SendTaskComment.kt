/*
 * Posts a comment on the current task and records progress, errors and results in Compose state
 * owned by the caller. On success the new comment is appended, the draft is cleared and onChanged
 * is called. On a caught exception only the error text is set.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

internal suspend fun sendTaskComment(
    repository: ProjectRepository,
    uuid: String,
    text: String,
    list: List<ProjectTaskComment>,
    onChanged: () -> Unit,
    store: AuthStore,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    task: MutableState<ProjectTask>,
    comments: MutableState<List<ProjectTaskComment>?>,
    draft: MutableState<String>,
) {
    sending.value = true
    error.value = null
    try {
        val taskId = task.value.id
        val c = repository.addTaskComment(uuid, taskId, text)
        // The new list is built from the list parameter, not from comments.value, so the result is
        // the caller's snapshot plus the new comment.
        comments.value = list + c
        draft.value = ""
        onChanged()
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // This runs after success and after a caught exception alike.
    sending.value = false
}
