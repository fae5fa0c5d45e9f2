/*
 * Renders the VAT and legal-notice part of a document edit sheet by reading and writing three
 * state holders that the caller passes in, so the caller sees every change and it triggers
 * recomposition. The VAT chips set the regime string, and that string also decides whether the
 * zero-VAT note shows. The mention chips append a block body to the notices text and may extend
 * the chip list itself. The text field at the end edits the same notices text freely.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Régime de TVA (chips), avertissement lorsque aucune TVA n'est facturée, insertion de mentions
 * légales et champ libre des mentions imprimées sur le document.
 */
@Composable
internal fun ColumnScope.DocumentEditSheetColumnContent(
  vatRegime: MutableState<String>,
  mentionBlocks: MutableState<List<DocMentionBlock>>,
  legalNotices: MutableState<String>,
) {
  Text(text = "Régime de TVA & mentions légales", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    // Each entry destructures into the stored regime value and its displayed label; only the chip
    // whose value equals the current regime gets the primary background and white text.
    for ((value, label) in docVatRegimes) {
      val selected = vatRegime.value == value
      Text(
        text = label,
        modifier = Modifier
          .clip(RoundedCornerShape(50))
          .background(if (selected) krmPrimary else KrmTheme.Gray.g100)
          .clickable { vatRegime.value = value }
          .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) Color.White else KrmTheme.Gray.g600,
        style = KrmTheme.font(11, if (selected) FontWeight.SemiBold else FontWeight.Normal),
      )
    }
  }
  // Any regime other than "standard", including an unexpected string, shows the zero-VAT note.
  if (vatRegime.value != "standard") {
    Spacer(Modifier.height(8.dp))
    Text(
      text = "Aucune TVA n'est facturée : toutes les lignes passent à 0 % (appliqué aussi à l'enregistrement).",
      color = KrmTheme.info, style = KrmTheme.captionFont,
    )
  }
  // With no mention blocks the whole insert section, heading included, is skipped.
  if (mentionBlocks.value.isNotEmpty()) {
    Spacer(Modifier.height(10.dp))
    Text(text = "Insérer une mention", color = KrmTheme.Gray.g600, style = KrmTheme.font(11.5, FontWeight.Medium))
    Spacer(Modifier.height(6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      for (block in mentionBlocks.value) {
        Text(
          text = "+ ${block.label}",
          modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(KrmTheme.Gray.g100)
            .clickable {
              val current = legalNotices.value
              // The separator leaves one blank line before the new body when text exists: "A"
              // becomes "A\n\nB" and "A\n" becomes "A\n\nB", while blank text gets no separator,
              // so "  " becomes "  B".
              val glue = when {
                current.isBlank() -> ""
                current.endsWith("\n") -> "\n"
                else -> "\n\n"
              }
              legalNotices.value = current + glue + block.body
              // When docAutoExemptionBlock returns a block for the current regime, that block is
              // appended to the chip list; a null result leaves the list as it was.
              mentionBlocks.value = docAutoExemptionBlock(vatRegime.value)?.let { mentionBlocks.value + it }
                ?: mentionBlocks.value
            }
            .padding(horizontal = 12.dp, vertical = 5.dp),
          color = KrmTheme.Gray.g600,
          style = KrmTheme.font(11, FontWeight.Medium),
        )
      }
    }
  }
  Spacer(Modifier.height(10.dp))
  // Edits here write straight to the same notices text that the mention chips append to.
  KrmTextField(
    label = "Mentions imprimées sur le document",
    value = legalNotices.value,
    onValueChange = { legalNotices.value = it },
    capitalization = KeyboardCapitalization.Sentences,
    singleLine = false,
    minLines = 3,
  )
}
