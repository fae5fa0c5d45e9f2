/*
 * Renders a list of attributes as label/value rows inside the caller's column, one Row per
 * attribute in list order. The label text comes from attributeLabel applied to the attribute's
 * code, and a null value becomes an empty string so the row is still drawn. An empty list draws
 * nothing.
 */
package com.renmefen.mobile.ui.pim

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
 * One row per attribute: its label and its value (empty when missing).
 */
@Composable
fun ColumnScope.PimAttributeRows(attrs: List<PimAttribute>) {
    // Both Texts are weighted and their weights add up to 1, so together they fill the row: on a
    // 200dp row the label gets 90dp and the value gets 110dp. Top alignment keeps the label level
    // with the first line when the value wraps.
    attrs.forEach { attribute ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = attributeLabel(attribute.code),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                modifier = Modifier.weight(0.45f),
            )
            Text(
                text = attribute.value ?: "",
                style = KrmTheme.font(14, weight = FontWeight.Medium),
                color = KrmTheme.Gray.g900,
                modifier = Modifier.weight(0.55f),
            )
        }
    }
}
