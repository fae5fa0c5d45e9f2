package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

// Titled card with one row per balance item: its type, summary line and remaining days
// (shown in the danger colour when negative).
@Composable
internal fun LeaveBalanceCard(title: String, items: List<LeaveBalanceItem>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 8.dp)) {
        Text(
            text = title,
            color = KrmTheme.Gray.g600,
            style = KrmTheme.font(13, FontWeight.SemiBold),
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(KrmTheme.cardBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list still draws the padded card, with no rows.
            items.forEach { b ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives this column all width left over after the days figure, so
                    // the figure keeps its natural width at the row's end.
                    Column(Modifier.weight(1f)) {
                        // A null type falls back to "Congé"; one ellipsized line keeps long names
                        // from wrapping the row.
                        Text(
                            text = b.type ?: "Congé",
                            color = KrmTheme.Gray.g900,
                            style = KrmTheme.font(14, FontWeight.SemiBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = LeaveBalanceLogic.line(b),
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.captionFont,
                        )
                    }
                    // A null remaining count is treated as 0, so it keeps the normal colour; only
                    // a value strictly below zero turns it to the danger colour.
                    Text(
                        text = LeaveBalanceLogic.days(b.remaining),
                        color = if ((b.remaining ?: 0.0) < 0) KrmTheme.danger else KrmTheme.Gray.g900,
                        style = KrmTheme.font(15, FontWeight.Bold),
                    )
                }
            }
        }
    }
}
