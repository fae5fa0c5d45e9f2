package com.renmefen.mobile.ui.shell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.PageMetaDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ouvre [notification] : marquée lue, puis onglet, route native ou lien web ; [onDismiss] si ouvert. */
internal fun openNotificationAction(
    scope: CoroutineScope,
    notification: KrmNotification,
    store: AuthStore,
    nav: NavController,
    onDismiss: () -> Unit,
    context: Context,
    errorState: MutableState<String?>,
): () -> Unit = {
    scope.launch {
        if (notification.isRead != true) store.markNotificationsReadAsync(listOf(notification.id))
        val raw = notification.effectiveTarget.orEmpty()
        if (raw.isEmpty()) return@launch
        val loopback = store.session?.baseUrl?.let { Emulator.rewrite(it) }?.trimEnd('/').orEmpty()
        val abs = if (raw.contains("://")) raw else "$loopback/${raw.trimStart('/')}"
        val uri = runCatching { Uri.parse(abs) }.getOrNull() ?: return@launch
        val route = deepLinkRoute(uri)
        if (route != null) {
            val ok = if (ModuleRegistry.byId(route) != null) runCatching { navigateTab(nav, route) }.isSuccess
            else runCatching { nav.navigate(route) }.isSuccess
            if (ok) { onDismiss(); return@launch }
        }
        if (uri.scheme?.lowercase() in listOf("http", "https")) {
            if (openKrmLink(context, store, abs) != KrmLinkTarget.Rejected) onDismiss()
            else errorState.value = "Impossible d'ouvrir le lien."
        }
    }
}

/** Marque [notification] lue puis recharge la liste. */
internal fun markReadAction(
    scope: CoroutineScope,
    notification: KrmNotification,
    store: AuthStore,
    errorState: MutableState<String?>,
    channelState: MutableState<String>,
    pagesState: MutableState<Int>,
    itemsState: MutableState<List<KrmNotification>>,
    metaState: MutableState<PageMetaDto?>,
    countsState: MutableState<KrmNotifCounts?>,
    loadingState: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        try {
            ApiClient.callVoid(store.requireSession(), "POST", "api/v1/mobile/notifications/read", mapOf("ids" to listOf(notification.id)))
        } catch (e: Exception) { errorState.value = store.errorText(e); return@launch }
        reloadNotifications(store, errorState, channelState, pagesState, itemsState, metaState, countsState, loadingState)
    }
}

/** Retire [notification] de la liste, la supprime côté serveur puis recharge. */
internal fun deleteAction(
    scope: CoroutineScope,
    notification: KrmNotification,
    store: AuthStore,
    itemsState: MutableState<List<KrmNotification>>,
    errorState: MutableState<String?>,
    channelState: MutableState<String>,
    pagesState: MutableState<Int>,
    metaState: MutableState<PageMetaDto?>,
    countsState: MutableState<KrmNotifCounts?>,
    loadingState: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        itemsState.value = itemsState.value.filterNot { it.id == notification.id }
        var failure: String? = null
        try {
            ApiClient.callVoid(store.requireSession(), "DELETE", "api/v1/mobile/notifications/${notification.id}")
        } catch (e: Exception) { failure = store.errorText(e) }
        reloadNotifications(store, errorState, channelState, pagesState, itemsState, metaState, countsState, loadingState)
        if (failure != null) errorState.value = failure
    }
}

/** Recharge les pages déjà chargées du canal courant et les compteurs. */
private suspend fun reloadNotifications(
    store: AuthStore,
    errorState: MutableState<String?>,
    channelState: MutableState<String>,
    pagesState: MutableState<Int>,
    itemsState: MutableState<List<KrmNotification>>,
    metaState: MutableState<PageMetaDto?>,
    countsState: MutableState<KrmNotifCounts?>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val session = store.requireSession()
        val q = if (channelState.value == "all") emptyMap() else mapOf("channel" to channelState.value)
        var merged: KrmNotifPage = ApiClient.call(session, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications", q, null)
        var p = 1
        while (p < pagesState.value && merged.hasMore) {
            merged = merged.appending(ApiClient.call(session, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications",
                q + mapOf("page" to (p + 1).toString()), null))
            p += 1
        }
        pagesState.value = p
        itemsState.value = merged.items; metaState.value = merged.meta; countsState.value = merged.counts
        errorState.value = null
        store.setUnread(notifications = merged.counts?.total)
        store.applyNotifCounts(merged.counts)
    } catch (e: Exception) { errorState.value = store.errorText(e) }
    loadingState.value = false
}
