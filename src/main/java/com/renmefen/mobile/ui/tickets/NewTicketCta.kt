/*
 * Shows a full-width tappable card with a plus icon and the "Nouveau ticket" label in the primary
 * colour.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Carte « Nouveau ticket » en tête de liste. */
@Composable
internal fun NewTicketCta(onClick: () -> Unit) {
    // KrmCard gets onClick, so the whole card surface is the touch target and not only the icon or
    // the text.
    KrmCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has no content description because the text beside it already names the
            // action.
            Icon(Icons.Filled.Add, null, tint = krmPrimary)
            Text("Nouveau ticket", color = krmPrimary, style = KrmTheme.font(15, FontWeight.SemiBold))
        }
    }
}

