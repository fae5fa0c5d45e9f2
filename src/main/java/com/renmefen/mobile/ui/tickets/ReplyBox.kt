/*
 * Shows a placeholder behind the inner content while no reply text is typed, worded for an
 * internal note or a public reply.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.renmefen.mobile.ui.theme.KrmTheme

internal class ReplyBox(
    private val text: MutableState<String>,
    private val isPrivate: MutableState<Boolean>,
) {
    @Composable fun Content(inner: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.CenterStart) {
            // The placeholder goes away once text holds any character, whitespace included.
            if (text.value.isEmpty()) {
                Text(
                    if (isPrivate.value) "Note interne…" else "Votre réponse…",
                    color = KrmTheme.Gray.textMuted, style = KrmTheme.bodyFont,
                )
            }
            // Drawn after the placeholder, so it sits on top.
            inner()
        }
    }
}
