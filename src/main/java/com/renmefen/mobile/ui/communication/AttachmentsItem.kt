/*
 * Renders the attachments block of a mail detail list item: a section label with the attachment
 * count sits above a card, and the card's rows come from MailDetailAttachmentContent.
 * AttachmentsItem keeps the list, coroutine scope, GedRepository, colour and two MutableState
 * holders, and passes them on unchanged, so the caller owns the error and viewed-file state.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Bloc "Pièces jointes" de l'écran e-mail : un KrmSectionLabel (titre +
 * badge compteur) posé au-dessus de la carte listant les pièces jointes.
 */
class AttachmentsItem(
    private val atts: List<MailAttachment>,
    private val scope: CoroutineScope,
    private val gedRepo: GedRepository,
    private val errorState: MutableState<String?>,
    private val viewingState: MutableState<GedFile?>,
    private val primary: androidx.compose.ui.graphics.Color,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 6 dp spacing separates the label from the card.
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The badge shows atts.size as text, so an empty list still renders the label with
            // "0".
            KrmSectionLabel(
                title = "Pièces jointes",
                modifier = Modifier.padding(horizontal = 0.dp),
                trailing = "${atts.size}",
            )
            // Carte sans marge intérieure : les lignes gèrent leur propre espacement.
            KrmCard(padding = 0.dp) {
                // The same state holders are passed through, so any change the content makes to
                // errorState or viewingState is seen by their owner.
                MailDetailAttachmentContent(
                    atts = atts,
                    scope = scope,
                    gedRepo = gedRepo,
                    errorState = errorState,
                    viewingState = viewingState,
                    primary = primary,
                )(this)
            }
        }
    }
}
