/*
 * Adds a single caption text as a lazy-list item, using the theme's caption font and gray,
 * indented by the theme spacing, with 6 dp below it.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

internal fun LazyListScope.CaptionItem(caption: String) {
    item {
        Text(
            text = caption,
            style = KrmTheme.captionFont,
            color = KrmTheme.Gray.g700,
            modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 6.dp)
        )
    }
}
