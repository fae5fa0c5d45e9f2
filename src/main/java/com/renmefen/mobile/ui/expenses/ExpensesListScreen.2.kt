package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlin.collections.listOfNotNull

@Composable
internal fun ExpenseRow(note: ExpenseItem, onClick: () -> Unit) {
    // One accent colour serves as the icon tint and, at 10% alpha, as the tile background.
    val accent = krmPrimary
    // Identifiant + titre.
    val for_ = listOfNotNull(
        note.reference?.takeIf { it.isNotBlank() },
        note.title?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").ifBlank { "Note de frais" }
    // A null line count reads as zero, so "Aucune ligne". The plural "s" appears only above one: 1
    // gives "1 ligne", 3 gives "3 lignes".
    val n = note.linesCount ?: 0
    val sub = listOfNotNull(
        if (n == 0) "Aucune ligne" else "$n ligne${if (n > 1) "s" else ""}",
        expenseFmtDate(note.createdAt),
    ).joinToString(" · ")
    // The click comes before the padding, so the padded area is clickable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(accent.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Receipt, null,
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
        }
        // Weight makes the text column take the leftover width, so the amount, badge and chevron
        // keep their size and the titles ellipsize instead.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                for_, color = KrmTheme.Gray.g900,
                style = KrmTheme.font(15, FontWeight.SemiBold),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                sub, color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // No amount text is shown when totalText returns null. A nullable flag counts as
            // pending only when it is exactly true; pending totals use the lighter grey.
            ExpenseQuick.totalText(note.amountPending, note.totalAmount, note.captureMode, note.isMine)?.let { total ->
                Text(
                    total,
                    color = if (note.amountPending == true) KrmTheme.Gray.g500 else KrmTheme.Gray.g700,
                    style = KrmTheme.font(13, FontWeight.SemiBold),
                )
            }
            // A null or blank status label from the item falls back to the label derived from the
            // status.
            KrmBadge(
                note.status,
                note.statusLabel?.takeIf { it.isNotBlank() } ?: expenseStatusLabel(note.status),
                domain = "expense_status",
                key = expenseBadgeKey(note.status),
            )
        }
        Icon(
            Icons.Filled.ChevronRight, null,
            modifier = Modifier.size(18.dp),
            tint = KrmTheme.Gray.g300,
        )
    }
}
