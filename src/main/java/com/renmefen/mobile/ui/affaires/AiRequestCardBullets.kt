/*
 * Shows each string as its own gray caption line with a bullet in front; an empty list shows
 * nothing.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renmefen.mobile.ui.theme.KrmTheme

internal class AiRequestCardBullets(private val ws: List<String>) {
    @Composable
    operator fun invoke() {
        for (w in ws) Text(
            "\u2022 $w",
            color = KrmTheme.Gray.g700,
            style = KrmTheme.captionFont
        )
    }
}
