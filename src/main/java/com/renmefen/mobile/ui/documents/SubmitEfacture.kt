package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState

/** Soumission de la facture en e-facturation, puis mise à jour du détail. */
suspend fun submitEfacture(
    extras: DocumentExtrasRepository,
    documentUuid: String,
    documentRecord: MutableState<DocDetail?>,
    infoMessage: MutableState<String?>,
) {
    // The returned detail replaces the shown one. If the call throws, neither state changes.
    documentRecord.value = extras.efacture(documentUuid)
    infoMessage.value = "Facture soumise en e-facturation."
}
