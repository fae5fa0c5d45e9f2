/*
 * Shows a secondary button for attaching an existing document. A click only sets the shared
 * linkingDoc flag to true, and nothing here sets it back to false.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmSecondaryButton

// ── Bouton « Rattacher un document » ─────────────────────────────────────────

class AffaireLinkDocumentButton(private val linkingDoc: MutableState<Boolean>) {
    /**
     * As a LazyItemScope extension, Content can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        KrmSecondaryButton("Rattacher un document existant", onClick = { linkingDoc.value = true }, icon = Icons.Filled.Link)
    }

}
