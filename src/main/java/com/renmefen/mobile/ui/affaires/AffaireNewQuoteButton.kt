/*
 * Shows a secondary button for starting a new quote on this affaire. A click only sets the shared
 * newQuote flag to true, and repeated clicks leave it true.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmSecondaryButton

// ── Bouton « Nouveau devis » ─────────────────────────────────────────────────

class AffaireNewQuoteButton(private val newQuote: MutableState<Boolean>) {
    /**
     * As a LazyItemScope extension, Content can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        KrmSecondaryButton("Nouveau devis pour cette affaire", onClick = { newQuote.value = true }, icon = Icons.Filled.Receipt)
    }

}
