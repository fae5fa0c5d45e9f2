/*
 * Draws a full-width tappable row that flips a caller-owned boolean deciding whether the
 * document's PDF goes with the e-mail. The icon, its tint and the caption all read that same
 * state, so each tap changes every part of the row on the next recomposition, and the caller sees
 * the new value.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne de bascule « Joindre le PDF ». */
@Composable
internal fun ColumnScope.AttachPdfRow(attachPdf: MutableState<Boolean>) {
    // Clipping before clickable keeps the ripple inside the rounded corners; padding after
    // clickable makes the whole padded area respond to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable { attachPdf.value = !attachPdf.value }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The content description is null, so accessibility services treat the icon as decorative;
        // checked uses the success tint, unchecked the grey.
        Icon(
            if (attachPdf.value) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
            null, Modifier.size(22.dp),
            tint = if (attachPdf.value) KrmTheme.success else KrmTheme.Gray.g400,
        )
        // weight(1f) gives the text column all the width left after the icon and the spacing.
        Column(Modifier.weight(1f)) {
            Text("Joindre le PDF", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            // The caption restates the current choice in words.
            Text(
                if (attachPdf.value) "Le PDF du document sera joint à l'e-mail." else "Le PDF du document ne sera pas joint.",
                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
            )
        }
    }
}
