/*
 * Renders a list of label–value pairs as one row per pair, in list order; an empty list renders
 * nothing.
 */
package com.renmefen.mobile.ui.fleet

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

class VehicleDetailSpecsCardContent(
    private val specs: List<Pair<String, String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Weights split each row 40/60 between label and value, so a long value wraps within its
        // share instead of squeezing the label; top alignment keeps a wrapped value's first line
        // level with the label.
        specs.forEach { (label, value) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    label,
                    Modifier.weight(0.4f),
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
                // The value uses darker gray and medium weight at size 14, setting it apart from
                // the gray caption-styled label.
                Text(
                    value,
                    Modifier.weight(0.6f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.Medium),
                )
            }
        }
    }
}
