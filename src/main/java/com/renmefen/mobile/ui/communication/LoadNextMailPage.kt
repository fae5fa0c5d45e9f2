/*
 * Loads the page after the current one by calling loadMail with the same state holders, an
 * explicit page number and append = true. The function writes no state itself.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun loadNextMailPage(
    pageState: MutableState<Int>,
    repo: CommunicationRepository,
    controls: ListControls,
    store: AuthStore,
    loadingMoreState: MutableState<Boolean>,
    itemsState: MutableState<List<MailItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    folderState: MutableState<String?>,
    foldersState: MutableState<MailFolders?>,
    unreadOnlyState: MutableState<Boolean>,
    queryState: MutableState<String>,
    lastPageState: MutableState<Int>,
) {
    // The page number is read from pageState.value when the call is made, so a value of 3 asks for
    // page 4. pageState itself is only passed on, not changed here.
    loadMail(
        repo, controls, store, loadingMoreState, itemsState, loadingState, errorState,
        folderState, foldersState, unreadOnlyState, queryState, pageState, lastPageState,
        page = pageState.value + 1, append = true
    )
}
