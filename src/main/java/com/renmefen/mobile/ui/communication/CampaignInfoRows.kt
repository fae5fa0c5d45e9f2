/*
 * Renders each label/value pair as one full-width row inside the caller's Column. The label
 * appears on the left in grey caption style, and the value on the right in darker, medium-weight
 * size-14 text.
 */
package com.renmefen.mobile.ui.communication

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

@Composable
internal fun ColumnScope.CampaignInfoRows(info: List<Pair<String, String>>) {
    // Rows keep list order. An empty list draws nothing, and blank values still get a row.
    info.forEach { (l, v) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 0.45 and 0.55 weights split the row width so all labels line up in one column,
            // and long text wraps within its share.
            Text(
                l,
                modifier = Modifier.weight(0.45f),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
            Text(
                v,
                modifier = Modifier.weight(0.55f),
                style = KrmTheme.font(14, FontWeight.Medium),
                color = KrmTheme.Gray.g900,
            )
        }
    }
}
