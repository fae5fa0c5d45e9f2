/*
 * Shows a text field with a URI keyboard, bound to a hoisted string state that holds the dossier
 * download link.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.renmefen.mobile.ui.components.KrmTextField

/** List item with the field for the dossier download link. */
@Composable
internal fun LazyItemScope.AppelOffreAiUrlItem(
    url: MutableState<String>,
) {
    // Each keystroke writes straight into the caller's state, which recomposes the field with the
    // new value, and the link is not checked here.
    KrmTextField(
        label = "Lien de téléchargement du dossier",
        value = url.value,
        onValueChange = { url.value = it },
        placeholder = "https://…",
        keyboardType = KeyboardType.Uri,
    )
}
