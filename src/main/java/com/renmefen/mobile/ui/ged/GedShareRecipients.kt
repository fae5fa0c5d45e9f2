/*
 * Compose UI for building the list of e-mail recipients for a share. ShareRecipientPicker keeps
 * the query, results, searching flag and error in remembered state. A LaunchedEffect keyed on the
 * query searches the repository, and its results show as client rows with their contact rows
 * nested under them. Picking a row, or confirming a well-formed typed address, appends a
 * lowercased address to the caller's list, skipping any address it already holds. PickRow is the
 * shared row layout for the typed-address, client and contact entries.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.text.Regex

// MARK: - Destinataires e-mail (searchShareRecipients)
// Client + son contact primary, puis chaque contact.

private val recipientEmailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Saisie de destinataires pour le partage par e-mail : recherche debouncée (≥2 car.)
 * client+contact, ou e-mail libre si la saisie est une adresse valide.
 * Les sélections s'accumulent dans [to] (dédupliquées).
 */
@Composable
fun ShareRecipientPicker(repo: GedRepository, to: SnapshotStateList<String>) {
    // The store supplies the debounce duration and turns search failures into display text.
    val store = LocalAuthStore.current
    val primary = krmPrimary
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<GedShareCustomerHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }

    val typed = query.trim().lowercase()
    val typedIsEmail = typed.matches(recipientEmailRegex)

    // Normalizes the address the same way as typed, ignores empty and already-present addresses,
    // then clears the query. Clearing it restarts the effect with an empty query, which resets
    // results and the searching flag.
    fun addRecipient(email: String) {
        val addr = email.trim().lowercase()
        if (addr.isNotEmpty() && addr !in to) to.add(addr)
        query = ""
        results = emptyList()
    }

    // Recherche debouncée (≥2 car.).
    LaunchedEffect(query) {
        val q = query.trim()
        // Below two trimmed characters no search runs. Resetting searching here also covers a
        // previous run that was cancelled mid-search before it could clear the flag itself.
        if (q.length < 2) { results = emptyList(); searching = false; return@LaunchedEffect }
        // The effect is keyed on query, so each keystroke cancels this coroutine during the delay.
        // Only a query left unchanged for the whole debounce reaches the repository.
        delay(store.runtime.searchDebounce)
        searching = true; searchError = null
        // CancellationException is rethrown so that a search superseded by a newer query ends
        // quietly instead of showing an error. Any other failure shows its text and empties the
        // results.
        try { results = repo.searchShareRecipients(q) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { searchError = store.errorText(e); results = emptyList() }
        // Skipped when the coroutine is cancelled, and the next run of the effect resets the flag
        // instead.
        searching = false
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KrmTextField(
            label = "Ajouter un destinataire",
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Nom de client, contact ou adresse e-mail…",
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
            onImeAction = { if (typedIsEmail) addRecipient(typed) },
        )
        // The panel appears once the trimmed input has two characters, matching the search
        // threshold. It also stays visible while a search is still running.
        if (typed.length >= 2 || searching) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(KrmTheme.cardBackground)
                .border(1.dp, KrmTheme.border, RoundedCornerShape(10.dp))
                .heightIn(max = 280.dp)
                .verticalScroll(rememberScrollState())) {
                // The "use this address" row sits above everything else whenever the input is a
                // valid address, even while a search runs or after it fails.
                if (typedIsEmail) {
                    PickRow(
                        icon = Icons.Filled.Email,
                        title = "Utiliser « $typed »",
                        subtitle = null, email = null, emphasis = true,
                        onClick = { addRecipient(typed) },
                    )
                    KrmDivider()
                }
                // Precedence: spinner, then error, then the empty message, then results. The empty
                // message is suppressed for a valid address, because the row above already offers
                // an action.
                if (searching) {
                    Row(Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
                        Text("Recherche…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                } else if (searchError != null) {
                    Text(searchError!!, modifier = Modifier.padding(12.dp),
                        color = KrmTheme.danger, style = KrmTheme.captionFont)
                } else if (results.isEmpty() && !typedIsEmail) {
                    Text("Aucun client ni contact — saisissez une adresse complète.",
                        modifier = Modifier.padding(12.dp),
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                } else {
                    // A client without an e-mail still shows, with a placeholder, but its row is
                    // disabled. Its contacts are listed under it and stay selectable.
                    results.forEachIndexed { i, hit ->
                        PickRow(
                            icon = Icons.Filled.Business,
                            title = hit.name,
                            subtitle = hit.code,
                            email = hit.email ?: "sans e-mail",
                            enabled = hit.email != null,
                            emphasis = false,
                            onClick = { hit.email?.let { addRecipient(it) } },
                        )
                        (hit.contacts ?: emptyList()).forEach { c ->
                            PickRow(
                                icon = Icons.Filled.Person,
                                title = c.name,
                                subtitle = listOfNotNull(c.jobTitle, if (c.isPrimary == true) "principal" else null)
                                    .joinToString(" · ").ifBlank { null },
                                email = c.email,
                                indent = true,
                                emphasis = false,
                                onClick = { addRecipient(c.email!!) },
                            )
                        }
                        // Dividers separate client groups, and none follows the last group.
                        if (i < results.lastIndex) KrmDivider()
                    }
                }
            }
        }
    }
}

/**
 * Row layout shared by all entries. Contact rows get a 28 dp start padding against 12 dp for the
 * others, and disabled rows ignore clicks and use muted colors. Emphasis colors the icon and title
 * with the primary color, and the title is semibold for emphasized or non-indented rows.
 */
@Composable
private fun PickRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    email: String?,
    indent: Boolean = false,
    enabled: Boolean = true,
    emphasis: Boolean,
    onClick: () -> Unit,
) {
    val primary = krmPrimary
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = enabled, onClick = onClick)
        .padding(start = if (indent) 28.dp else 12.dp, end = 12.dp, top = 9.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp),
            tint = if (emphasis) primary else KrmTheme.Gray.g500)
        Column(Modifier.weight(1f)) {
            Text(title, color = if (emphasis) primary else (if (enabled) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted),
                style = KrmTheme.font(13.5, if (emphasis || !indent) FontWeight.SemiBold else FontWeight.Normal),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = KrmTheme.Gray.textMuted,
                    style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing e-mail is shown only when one is passed, so the typed-address row, which
        // passes null, shows only its title.
        if (email != null) {
            Text(email, color = if (enabled) KrmTheme.Gray.g600 else KrmTheme.Gray.textMuted,
                style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
