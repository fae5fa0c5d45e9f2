/*
 * Delegates a project load to load, forwarding a repository, a project UUID, an AuthStore and five
 * MutableState holders for error text, detail, expense list and flags.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

private suspend fun loadExpensesThird(
    repository: ProjectRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String>,
    project: MutableState<ProjectDetail?>,
    list: MutableState<ProjectExpenseList?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // Being suspend, this must itself be called from a coroutine or another suspend function.
    load(repository, uuid, store, error, project, list, missing, loading)
}
