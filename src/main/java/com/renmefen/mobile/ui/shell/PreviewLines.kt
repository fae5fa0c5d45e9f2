/*
 * Renders a list of preview lines as a Compose column. PreviewLinesBlock passes every line's
 * warning field to PreviewLinesLogic, hands the resulting strings to PreviewWarnings, and then
 * draws a header with the line count and one row per line. PreviewWarnings draws each string as
 * its own amber banner and can also be called on its own. Neither function keeps state, so what is
 * shown depends only on the arguments and KrmTheme.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Lignes d'aperçu : les avertissements regroupés, puis chaque ligne avec son
 * libellé, son détail et, le cas échéant, la raison pour laquelle elle ne serait
 * pas exécutée. Vide → rien n'est rendu.
 */
@Composable
fun PreviewLinesBlock(lines: List<TodoPreviewLine>) {
    if (lines.isEmpty()) return
    // Every line's warning goes into the list, including null ones, so PreviewLinesLogic decides
    // which strings survive and in what order.
    val warnings = PreviewLinesLogic.warnings(lines.map { it.warning })
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PreviewWarnings(warnings)
        Text(
            text = "Détail de l'aperçu (${lines.size})",
            color = KrmTheme.Gray.g700,
            style = KrmTheme.font(12.5, FontWeight.SemiBold),
        )
        // A line is blocked only when problem is non-null and non-blank. That single flag picks
        // the icon, its tint and the "Non exécuté" text, so the three always agree.
        lines.forEach { line ->
            val blocked = !line.problem.isNullOrBlank()
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Because padding comes after size, it sits inside the 16dp box and pushes the
                // glyph 2dp down rather than enlarging the icon.
                Icon(
                    if (blocked) Icons.Filled.WarningAmber else Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .padding(top = 2.dp),
                    tint = if (blocked) KrmTheme.warning else KrmTheme.success,
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A blank label counts as missing. For example, label "  " with id 42 gives
                    // "42", and a null label with a null id gives "—".
                    val title = line.label?.takeIf { it.isNotBlank() } ?: line.id?.toString() ?: "—"
                    Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.font(13, FontWeight.SemiBold))
                    if (!line.detail.isNullOrBlank()) {
                        Text(line.detail, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
                    }
                    if (blocked) {
                        Text(
                            "Non exécuté : ${line.problem}",
                            color = KrmTheme.dangerText,
                            style = KrmTheme.captionFont,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One banner is drawn per string, and an empty list draws nothing.
 */
@Composable
fun PreviewWarnings(warnings: List<String>) {
    // Clip comes before background so the fill follows the rounded corners. The border reuses the
    // same shape, and padding comes last so the spacing falls inside the border.
    warnings.forEach { warning ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(KrmTheme.warning.copy(alpha = 0.12f))
                .border(1.dp, KrmTheme.warning.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Filled.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = KrmTheme.warning,
            )
            Text(
                warning,
                color = KrmTheme.warningText,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
        }
    }
}
