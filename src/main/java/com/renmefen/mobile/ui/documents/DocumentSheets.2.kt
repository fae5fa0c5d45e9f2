package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary


/**
 * Recipients selector — a card holding (1) chips to pick from the client's own contacts,
 * (2) a free-text field to add any other address (validated to a plausible email, deduped,
 * capped at [maxRecipients]), and (3) the selected addresses, each removable.
 */
@Composable
fun DocRecipientsCard(contacts: List<DocContact>, to: SnapshotStateList<String>, maxRecipients: Int = Int.MAX_VALUE) {
    val primary = krmPrimary
    var freeEmail by remember { mutableStateOf("") }
    var freeError by remember { mutableStateOf<String?>(null) }

    // On any failure the typed text stays in the field so it can be corrected. It is cleared only
    // after the address is accepted or already present.
    fun tryAddFree() {
        val e = freeEmail.trim().lowercase()
        if (e.isEmpty()) return
        if (!docEmailRegex.matches(e)) { freeError = "Adresse e-mail invalide"; return }
        // The cap applies only to new addresses. Re-entering one already in the list passes and
        // just clears the field.
        if (e !in to && to.size >= maxRecipients) { freeError = "Maximum $maxRecipients destinataires"; return }
        if (e !in to) to.add(e)
        freeEmail = ""
        freeError = null
    }

    KrmCard(padding = 12.dp) {
        Text("DESTINATAIRES", color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
        // The header below depends on contacts, not candidates, so it can appear with no chips
        // under it.
        val candidates = contacts.filter { !it.email.isNullOrBlank() }
        if (contacts.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("Contacts du client", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            Spacer(Modifier.height(6.dp))
            // Contacts with an address, laid out two per row.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                candidates.chunked(2).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The email is non-null here because candidates keeps only contacts with a
                        // non-blank email.
                        row.forEach { c ->
                            val addr = c.email!!
                            // Reading the snapshot list here makes the chip recompose when an
                            // address is added or removed elsewhere.
                            val sel = addr in to
                            val label = c.name?.takeIf { it.isNotBlank() } ?: addr
                            KrmChip(
                                label = label,
                                selected = sel,
                                onClick = {
                                    if (sel) to.remove(addr)
                                    else if (to.size < maxRecipients) to.add(addr)
                                    else freeError = "Maximum $maxRecipients destinataires"
                                },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // Typing clears any error, including the cap error raised by a contact chip.
            KrmTextField(
                value = freeEmail,
                onValueChange = {
                    freeEmail = it
                    freeError = null
                },
                label = "Ajouter une adresse",
                modifier = Modifier.weight(1f),
                placeholder = "prenom@entreprise.fr",
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
                onImeAction = { tryAddFree() },
            )
            // Disabled on blank input, though tryAddFree also ignores empty text since the
            // keyboard action bypasses the button.
            IconButton(onClick = { tryAddFree() }, modifier = Modifier.size(44.dp), enabled = freeEmail.isNotBlank()) {
                Icon(Icons.Filled.Check, "Ajouter", tint = if (freeEmail.isNotBlank()) primary else KrmTheme.Gray.g400)
            }
        }
        freeError?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont, modifier = Modifier.padding(top = 4.dp)) }
        if (to.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                to.forEach { addr ->
                    Row(
                        modifier = Modifier.clip(CircleShape)
                            .background(primary.copy(alpha = 0.10f)).padding(start = 10.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A non-filling weight lets a long address ellipsize without pushing the
                        // remove icon out of the pill.
                        Text(
                            addr,
                            color = primary,
                            style = KrmTheme.font(13, FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        Icon(
                            Icons.Filled.Cancel,
                            "Retirer",
                            tint = primary,
                            modifier = Modifier.size(16.dp).clickable { to.remove(addr) },
                        )
                    }
                }
            }
        }
    }
}
