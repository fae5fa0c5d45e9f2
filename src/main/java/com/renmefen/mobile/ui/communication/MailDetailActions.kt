package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.shell.KrmNativeRoutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Recharge le détail du mail. */
internal suspend fun loadMailDetail(
    repository: CommunicationRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    detail: MutableState<MailDetail?>, loading: MutableState<Boolean>,
) {
    loading.value = true; error.value = null
    try { detail.value = repository.show(uuid) } catch (e: Exception) { error.value = store.errorText(e) }
    loading.value = false
}

/** Charge le corps complet (HTML) puis ouvre le dialogue « message complet ». */
internal fun openFullBody(
    repo: CommunicationRepository, scope: CoroutineScope, fullBody: MutableState<MailBody?>, showFull: MutableState<Boolean>,
    uuid: String, store: AuthStore, fullLoading: MutableState<Boolean>, error: MutableState<String?>,
) {
    scope.launch {
        fullLoading.value = true; error.value = null
        try { fullBody.value = repo.body(uuid); showFull.value = true } catch (e: Exception) { error.value = store.errorText(e) }
        fullLoading.value = false
    }
}

/** Ouvre une pièce jointe rangée en GED (par son média) dans la visionneuse. */
internal fun openAttachment(
    scope: CoroutineScope, errorState: MutableState<String?>, gedRepo: GedRepository,
    viewingState: MutableState<GedFile?>, a: MailAttachment,
) {
    val media = a.mediaUuid ?: return
    scope.launch {
        try { viewingState.value = gedRepo.file(media) } catch (e: Exception) { errorState.value = e.message ?: "Pièce jointe indisponible" }
    }
}

/** Écran de la fiche liée, seulement si son module est visible pour l'utilisateur. */
internal fun linkRoute(visibleIds: Set<String>, link: MailLink): String? =
    if (link.module in visibleIds) KrmNativeRoutes.forRecord(link.module, link.navUuid) else null
