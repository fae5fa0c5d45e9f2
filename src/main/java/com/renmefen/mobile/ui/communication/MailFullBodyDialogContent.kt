package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Corps du dialogue « message complet » : bandeau notes / images puis le rendu du message. */
@Composable
internal fun MailFullBodyDialogContent(body: MailBody, onShowImages: (() -> Unit)?, loadingImages: Boolean) {
    Column(Modifier.fillMaxSize()) {
        MailBodyNotesAndImagesBar(body, onShowImages, loadingImages)
        MailBodyWebView(body, Modifier.weight(1f))
    }
}
