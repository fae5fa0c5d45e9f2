/*
 * Asks for the page of project time entries that follows the current one. It calls load with the
 * same state holders the screen shares, so it sees whatever page value is current when invoke
 * runs.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

internal class LoadNextPage(
    private val page: MutableState<Int>,
    private val repo: ProjectRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val project: MutableState<ProjectDetail?>,
    private val status: MutableState<String>,
    private val mine: MutableState<Boolean>,
    private val entries: MutableState<List<ProjectTimeEntry>>,
    private val summary: MutableState<ProjectTimeSummary?>,
    private val hasMore: MutableState<Boolean>,
    private val missing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The target page comes from the current state value, so 2 becomes 3. This code does not
        // change page.value itself, and load receives both the page state and np.
        val np = page.value + 1
        load(repo, uuid, store, error, project, status, mine, entries, summary, page, hasMore, missing, loading, np, true)
    }
}
