/*
 * Provides layout pieces for document screens. One is a card with a title and an optional count,
 * followed by the caller's content. The other is a row that splits the width between a label and a
 * value.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

/** Carte titrée (titre, compteur optionnel) d'une fiche. */
@Composable
fun DocCard(title: String, itemCount: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    KrmCard {
        // Only a null count is left out. With title "Lignes", a count of 3 gives "Lignes (3)" and
        // a count of 0 still gives "Lignes (0)".
        Text(if (itemCount != null) "$title ($itemCount)" else title,
            style = KrmTheme.font(14, FontWeight.Bold), color = KrmTheme.Gray.g900,
            modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** Ligne libellé / valeur ; « — » quand la valeur manque. */
@Composable
fun docKvRow(label: String, value: String?, primary: Color) {
    // The weights 1f and 2f give the label one third of the width left after the 12.dp gap and the
    // value two thirds.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, style = KrmTheme.captionFont, color = primary, modifier = Modifier.weight(1f))
        // Null, empty and whitespace-only values all show the dash.
        Text(value?.takeIf { it.isNotBlank() } ?: "—", style = KrmTheme.font(13), color = KrmTheme.Gray.g900,
            textAlign = TextAlign.End, modifier = Modifier.weight(2f))
    }
}
