package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState

/** Annulation d'un règlement (achat ou vente), puis mise à jour du détail. */
suspend fun cancelPayment(
    repo: DocumentRepository,
    buying: Boolean,
    uuid: String,
    pid: Long,
    detail: MutableState<DocDetail?>,
    banner: MutableState<String?>,
) {
    // Either branch returns the updated detail, which replaces the shown one. The banner is set
    // only if that call returns.
    detail.value = if (buying) {
        repo.destroyBuyingPayment(uuid, pid)
    } else {
        repo.deletePayment(uuid, pid)
    }
    banner.value = "Règlement annulé."
}
