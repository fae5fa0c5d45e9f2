/*
 * Renders the given result messages as one caption-styled gray text, joining them with newlines so
 * each message sits on its own line.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renmefen.mobile.ui.theme.KrmTheme

// Messages of the applied results, one per line.
internal class ReviewCaptionItem(private val msgs: List<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            msgs.joinToString("\n"),
            style = KrmTheme.captionFont,
            color = KrmTheme.Gray.g700,
        )
    }
}
