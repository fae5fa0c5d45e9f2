/*
 * Renders string label/value pairs as rows inside a single card, for use as one item of a lazy
 * list. Rows follow list order. Labels get 35% of the width and values get 65%, so values have
 * more room than in PimAttributeRows. An empty list still draws the card, just with no rows.
 */
package com.renmefen.mobile.ui.pim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlin.Pair

/**
 * Card listing label/value pairs, one row per pair.
 */
@Composable
fun LazyItemScope.PimDetailInfoItem(info: List<Pair<String, String>>) {
    KrmCard(radius = 12.dp) {
        // Each Pair is destructured as first to label and second to value, and both are shown
        // exactly as given.
        info.forEach { (label, value) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The 0.35 and 0.65 weights add up to 1 and split the full row width. On a 300dp
                // row the label gets 105dp and the value gets 195dp. Long text wraps within its
                // own share of the width.
                Text(
                    text = label,
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                    modifier = Modifier.weight(0.35f),
                )
                Text(
                    text = value,
                    style = KrmTheme.font(14, weight = FontWeight.Medium),
                    color = KrmTheme.Gray.g900,
                    modifier = Modifier.weight(0.65f),
                )
            }
        }
    }
}
