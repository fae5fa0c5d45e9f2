/*
 * Renders a card of AI suggestions under a fixed heading, where each row shows an icon, a short
 * label and an optional reason. Both parameters are MutableState held by the caller. The card only
 * reads suggestions and writes prompt when a row is tapped, so the caller sees the new prompt
 * through that shared state. Setting suggestions.value recomposes the card with the new list.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.SuggestionsCardItem(
    suggestions: MutableState<List<AiSuggestion>>,
    prompt: MutableState<String>,
) {
    KrmCard(
        radius = 14.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Jules vous suggère",
                style = KrmTheme.font(12, FontWeight.SemiBold),
                color = KrmTheme.Gray.g500,
            )
            // At most six suggestions; tapping one copies its text into the prompt
            suggestions.value.take(6).forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { prompt.value = s.text },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The primary tint appears only when context is exactly true, because of the
                    // == true comparison; false and null both give gray.
                    Icon(
                        imageVector = Icons.Filled.AutoAwesome,
                        contentDescription = null,
                        tint = if (s.context == true) krmPrimary else KrmTheme.Gray.g400,
                        modifier = Modifier.size(14.dp),
                    )
                    // weight(1f) gives the text column the row width left after the 14 dp icon, so
                    // long labels wrap instead of running past the edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            s.short,
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                            color = KrmTheme.Gray.g900,
                        )
                        // The reason line is skipped when why is null, empty or only whitespace,
                        // leaving the row with just its label.
                        if (!s.why.isNullOrBlank()) {
                            Text(
                                text = s.why,
                                style = KrmTheme.captionFont,
                                color = KrmTheme.Gray.textMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}
