/*
 * Renders a ticket comment's text as a single body-font paragraph in the theme's g800 gray, padded
 * 14 dp on every side.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ElementTicketComment(text: String) {
    Text(
        text,
        modifier = Modifier.padding(14.dp),
        color = KrmTheme.Gray.g800,
        style = KrmTheme.bodyFont,
    )
}
