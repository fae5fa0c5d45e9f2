package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * One icon-and-text row. The text wraps to at most three lines and the caption to one. A chevron
 * appears only when onClick is set.
 */
@Composable
internal fun EvLine(icon: ImageVector, text: String, sub: String?, tint: Color = KrmTheme.Gray.g500, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(text, style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, overflow = TextOverflow.Ellipsis, maxLines = 3)
            // When the row is clickable, its caption takes the primary colour as a link cue.
            if (sub != null) Text(sub, style = KrmTheme.captionFont, color = if (onClick != null) krmPrimary else KrmTheme.Gray.g500, maxLines = 1)
        }
        if (onClick != null) Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
    }
}
