/*
 * Lays out each field as a full-width row, with a muted caption label on the left and a darker
 * medium-weight value on the right.
 */
package com.renmefen.mobile.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Pairs of label (muted) / value (dark), one row per field.
 */
@Composable
fun ColumnScope.MapFieldRows(fields: List<MapField>) {
    // An empty list emits nothing; otherwise each field yields one row, in list order.
    for (f in fields) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 0.4 and 0.6 give labels two fifths of the width and values three fifths; a
            // null label renders empty but keeps its share, so values stay aligned.
            Text(
                text = f.label ?: "",
                modifier = Modifier.weight(0.4f),
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
            // Top alignment keeps a wrapped value level with its label's first line.
            Text(
                text = f.value ?: "",
                modifier = Modifier.weight(0.6f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(14, FontWeight.Medium),
            )
        }
    }
}
