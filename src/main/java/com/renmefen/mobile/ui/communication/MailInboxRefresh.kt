/*
 * Reloads the mail screen while refreshingState is held true. Folders are reloaded first, then the
 * mail list, and the flag is cleared after both suspend calls finish in order.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

internal suspend fun mailInboxRefresh(
    refreshingState: MutableState<Boolean>,
    repo: CommunicationRepository,
    foldersState: MutableState<MailFolders?>,
    controls: ListControls,
    store: AuthStore,
    loadingMoreState: MutableState<Boolean>,
    itemsState: MutableState<List<MailItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    folderState: MutableState<String?>,
    unreadOnlyState: MutableState<Boolean>,
    queryState: MutableState<String>,
    pageState: MutableState<Int>,
    lastPageState: MutableState<Int>,
) {
    refreshingState.value = true
    // Folders are awaited before loadMail runs, and loadMail also receives foldersState.
    loadFolders(repo, foldersState)
    // No page or append argument is passed, so loadMail's defaults apply here.
    loadMail(repo,controls,store,loadingMoreState,itemsState,loadingState,errorState,folderState,foldersState,unreadOnlyState,queryState,pageState,lastPageState)
    refreshingState.value = false
}
