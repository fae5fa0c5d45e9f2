/*
 * Links or unlinks a project on a document, stores the returned detail, then sets the info
 * message.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState

/** Rattacher / détacher un projet (null = détacher). */
suspend fun linkProject(
    extras: DocumentExtrasRepository,
    documentUuid: String,
    projectToLink: DocProjectHit?,
    documentRecord: MutableState<DocDetail?>,
    infoMessage: MutableState<String?>,
) {
    // A null hit sends a null id, detaching the project.
    documentRecord.value = extras.setProject(documentUuid, projectToLink?.id)
    infoMessage.value = if (projectToLink == null) "Projet détaché." else "Projet rattaché."
}
