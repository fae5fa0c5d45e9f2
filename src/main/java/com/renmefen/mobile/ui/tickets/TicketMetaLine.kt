/*
 * Shows one label and value pair as two caption-style texts in a row, 6 dp apart, with the label
 * in a muted grey and the value in a darker one.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne « libellé : valeur » de la carte d'en-tête. */
@Composable
internal fun MetaLine(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
        // No maxLines or overflow is set here, so a long value wraps onto more lines.
        Text(value, color = KrmTheme.Gray.g800, style = KrmTheme.captionFont)
    }
}
