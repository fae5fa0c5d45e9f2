/*
 * Shows two chips in a row that switch one caller-owned boolean, so a tap writes straight into
 * state the caller also reads.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip

// Chips choosing between uploading files and giving a folder link.
internal class AppelOffreAiChipsItem(
    private val byUrlDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Delegating to the shared MutableState means reads here trigger recomposition on change
        // and writes update the caller's value directly.
        var byUrl by byUrlDelegate
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The two chips get opposite flags, so a tap on either sets byUrl to match that chip.
            KrmChip("Photos et fichiers", !byUrl, onClick = { byUrl = false })
            KrmChip("Lien du dossier", byUrl, onClick = { byUrl = true })
        }
    }
}
