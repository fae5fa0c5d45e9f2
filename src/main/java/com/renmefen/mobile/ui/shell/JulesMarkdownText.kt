/*
 * Shows a reply as styled Compose text: the markdown is parsed into an annotated string and drawn
 * by a Material Text, with link taps handed to the caller.
 */
@file:JvmName("JulesMarkdownKt")

package com.renmefen.mobile.ui.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * Renders [text] as markdown, with `[label](url)` links tappable and routed to [onLink].
 */
@Composable
fun JulesMarkdownText(
    text: String,
    style: TextStyle,
    color: Color,
    linkColor: Color,
    onLink: (JulesLink) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text is parsed again on each recomposition, since the result is not remembered.
    Text(
        text = JulesMarkdown.annotated(text, linkColor, onLink),
        modifier = modifier,
        color = color,
        style = style,
    )
}
