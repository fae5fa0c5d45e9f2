/*
 * Binds one time entry to the shared state holders of the project screen and exposes them as a
 * no-argument callback that starts the approval flow. Each call builds a fresh ApproveTime request
 * for that entry and hands it to action with everything else.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

internal class ApproveTimeAction(
    private val e: ProjectTimeEntry,
    private val uuid: String,
    private val repo: ProjectRepository,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Long?>,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val project: MutableState<ProjectDetail?>,
    private val status: MutableState<String>,
    private val mine: MutableState<Boolean>,
    private val entries: MutableState<List<ProjectTimeEntry>>,
    private val summary: MutableState<ProjectTimeSummary?>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val missing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    /**
     * The request object holds only uuid and entry. Scope, busy id, messages and list state reach
     * action as separate arguments, in the order action declares. The French confirmation text is
     * passed as the last argument.
     */
    override fun invoke() { action(repo, scope, busyId, store, error, info, uuid, project, status, mine, entries, summary, page, hasMore, missing, loading, e, ApproveTime(uuid, e), "Saisie approuvée.") }
}
