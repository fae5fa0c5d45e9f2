/*
 * Renders a sender-account picker card for a document screen. An empty account list shows only a
 * warning card and returns early. Otherwise a clickable row shows the selected account, or a
 * placeholder, and opens a dropdown of every account. Choosing an entry closes the menu and passes
 * its id to onPick; the selection itself lives with the caller, who must pass it back in as
 * account.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

@Composable
fun DocAccountCard(
    accounts: List<DocEmailAccount>, account: Long?, onPick: (Long) -> Unit
) {
    val primary = krmPrimary
    // Remembered so the open flag survives recomposition; only the row click sets it true, and
    // dismissal or a pick sets it false.
    var menu by remember { mutableStateOf(false) }
    if (accounts.isEmpty()) {
        KrmCard(padding = 12.dp, borderColor = KrmTheme.danger.copy(alpha = 0.4f)) {
            Text("Aucun compte courriel — ajoutez-en un dans Réglages > Courriel.", color = KrmTheme.danger, style = KrmTheme.bodyFont)
        }
        // Returning here means no picker is drawn, so onPick can never fire while the list is
        // empty.
        return
    }
    KrmCard(padding = 12.dp) {
        Text("EXPÉDITEUR", color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
        Spacer(Modifier.height(6.dp))
        // Null when account is null or matches no id; for example account = 5 with ids [3, 7]
        // gives null, so the placeholder shows in muted grey.
        val current = accounts.firstOrNull { it.id == account }
        // The Box anchors the DropdownMenu to the row.
        Box {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(KrmTheme.radiusControl))
                    .background(KrmTheme.cardBackground)
                    .border(1.dp, KrmTheme.border, RoundedCornerShape(KrmTheme.radiusControl))
                    .clickable { menu = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Filled.Email, null, Modifier.size(18.dp), tint = primary)
                // weight(1f) gives the label the leftover width, keeping the arrow at the right
                // edge while long names are cut with an ellipsis.
                Text(current?.display ?: "Choisir un compte…", modifier = Modifier.weight(1f),
                    color = if (current != null) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                    style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Icons.Filled.ArrowDropDown, null, tint = KrmTheme.Gray.g500)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = KrmTheme.cardBackground) {
                accounts.forEach { acc ->
                    val label = if (acc.id == account) "● ${acc.display}" else acc.display
                    DropdownMenuItem(text = { Text(label) },
                        onClick = { menu = false; onPick(acc.id) })
                }
            }
        }
    }
}
