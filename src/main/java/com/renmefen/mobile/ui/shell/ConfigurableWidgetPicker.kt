/*
 * Builds a side-panel flow for adding a configurable home widget, plus a row that displays one
 * configured widget. The add sheet starts on a list of three widget types. Picking a type sets a
 * step state to that type's id, which swaps in the matching configuration step. That step calls
 * back with a uuid or a status string, which is wrapped into a HomeCardEntry and handed to onAdd
 * before the sheet dismisses. ConfigurableWidgetRow reads the same type ids and config keys back
 * to rebuild a readable label, so the strings used in both places must stay in sync.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.affaires.AffaireItem
import com.renmefen.mobile.ui.affaires.AffaireRepository
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSidePanel
import com.renmefen.mobile.ui.messaging.MessagingRepository
import com.renmefen.mobile.ui.messaging.MsgConversation
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import java.util.UUID

/* ConfigurableWidgetPicker — the widget-type picker/config sheet.
   Type list -> config step (affaire picker / conversation picker /
   documents-status list). Hands the built HomeCardEntry to onAdd, then dismisses. */
@Composable
fun AddConfigurableWidgetSheet(onDismiss: () -> Unit, onAdd: (HomeCardEntry) -> Unit) {
    // A null step shows the type list; otherwise the value must be one of the three type ids
    // matched below, or the panel body renders nothing.
    val step = remember { mutableStateOf<String?>(null) } // null = type list, else type id
    val title = if (step.value == null) "Ajouter un widget" else "Configurer"
    KrmSidePanel(open = true, onDismiss = onDismiss, title = title) {
        // Each config branch builds an entry whose id is the type id and whose key is a fresh
        // random UUID, so two widgets of the same type and target stay distinct. Its config map
        // has one key: affaire_uuid, conversation_uuid or status. onAdd runs before onDismiss.
        when (step.value) {
            null -> Column(Modifier.fillMaxWidth()) {
                // These type id strings are the same ones ConfigurableWidgetRow switches on
                // through entry.id, so renaming one means renaming both.
                WidgetTypeRow(Icons.Filled.Construction, "Affaire suivie", "Suit une affaire précise") { step.value = "affaire_watch" }
                KrmDivider(indent = 46.dp)
                WidgetTypeRow(Icons.AutoMirrored.Filled.Chat, "Conversation suivie", "Suit une conversation précise") { step.value = "conversation_watch" }
                KrmDivider(indent = 46.dp)
                WidgetTypeRow(Icons.AutoMirrored.Filled.ReceiptLong, "Documents par statut", "Devis/factures filtrés par statut") { step.value = "documents_status" }
            }
            "affaire_watch" -> AffaireWatchConfigStep { uuid ->
                onAdd(HomeCardEntry(id = "affaire_watch", key = UUID.randomUUID().toString(), config = mapOf("affaire_uuid" to uuid))); onDismiss()
            }
            "conversation_watch" -> ConversationWatchConfigStep { uuid ->
                onAdd(HomeCardEntry(id = "conversation_watch", key = UUID.randomUUID().toString(), config = mapOf("conversation_uuid" to uuid))); onDismiss()
            }
            "documents_status" -> DocumentsStatusConfigStep { status ->
                onAdd(HomeCardEntry(id = "documents_status", key = UUID.randomUUID().toString(), config = mapOf("status" to status))); onDismiss()
            }
        }
    }
}

@Composable
private fun WidgetTypeRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the click target, and the weighted text column pushes the chevron to the
    // trailing edge.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = krmPrimary)
        Column(Modifier.weight(1f)) {
            Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14.5, FontWeight.SemiBold))
            Text(subtitle, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}

@Composable
private fun AffaireWatchConfigStep(onPick: (String) -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // A null list means nothing has loaded yet and shows the spinner; an empty list shows the
    // empty state instead.
    val items = remember { mutableStateOf<List<AffaireItem>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The initial unfiltered load runs whenever the session changes. It writes its result or error
    // only if the query is still empty, so an unfiltered reply arriving late cannot overwrite a
    // search the user has already started. With no session, nothing is fetched and the spinner
    // stays.
    LaunchedEffect(store.session) { store.session?.let { s -> try { val r = AffaireRepository(s).list(null).items; if (query.value.isEmpty()) items.value = r } catch (e: Exception) { if (query.value.isEmpty()) error.value = store.errorText(e) } } }
    Column(Modifier.fillMaxWidth()) {
        // Each keystroke launches its own request, and a blank query is sent as null to get the
        // unfiltered list. A reply is applied only if query.value still equals the text it was
        // made for. For example, typing "a" then "ab" sends two requests, and if the "a" reply
        // lands last it is dropped. Success clears the error banner; a failure keeps the previous
        // items on screen.
        KrmSearchBar(query = query.value, onQueryChange = { query.value = it; scope.launch { store.session?.let { s -> try { val r = AffaireRepository(s).list(it.ifBlank { null }).items; if (query.value == it) { items.value = r; error.value = null } } catch (e: Exception) { if (query.value == it) error.value = store.errorText(e) } } } }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), placeholder = "Nom, code, client…")
        error.value?.let { KrmErrorBanner(message = it) }
        val list = items.value
        if (list == null) CircularProgressIndicator(Modifier.size(24.dp), color = krmPrimary)
        else if (list.isEmpty()) KrmEmptyState(icon = Icons.Filled.Construction, title = "Aucune affaire", message = "Essayez une autre recherche.")
        else list.forEachIndexed { i, a ->
            Row(modifier = Modifier.fillMaxWidth().clickable { onPick(a.uuid) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The title falls back from name to code to the literal "Affaire".
                    Text(a.name ?: a.code ?: "Affaire", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Customer and city are joined with " · ", skipping nulls. With customerName
                    // "X" and a null city the subtitle is "X". With both null the string is empty,
                    // so no subtitle line is drawn.
                    listOfNotNull(a.customerName, a.city).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
            // Dividers go only between rows, never after the last one.
            if (i < list.lastIndex) KrmDivider()
        }
    }
}

@Composable
private fun ConversationWatchConfigStep(onPick: (String) -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<MsgConversation>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Same guarded initial load as the affaire step, but it lists conversations with scope "all"
    // and no search text.
    LaunchedEffect(store.session) { store.session?.let { s -> try { val r = MessagingRepository(s).conversations(null, scope = "all").conversations; if (query.value.isEmpty()) items.value = r } catch (e: Exception) { if (query.value.isEmpty()) error.value = store.errorText(e) } } }
    Column(Modifier.fillMaxWidth()) {
        // The same staleness rule applies: a reply updates the list only while query.value still
        // matches the text that produced it.
        KrmSearchBar(query = query.value, onQueryChange = { query.value = it; scope.launch { store.session?.let { s -> try { val r = MessagingRepository(s).conversations(it.ifBlank { null }, scope = "all").conversations; if (query.value == it) { items.value = r; error.value = null } } catch (e: Exception) { if (query.value == it) error.value = store.errorText(e) } } } }, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), placeholder = "Titre, participant…")
        error.value?.let { KrmErrorBanner(message = it) }
        val list = items.value
        if (list == null) CircularProgressIndicator(Modifier.size(24.dp), color = krmPrimary)
        else if (list.isEmpty()) KrmEmptyState(icon = Icons.AutoMirrored.Filled.Chat, title = "Aucune conversation", message = "Essayez une autre recherche.")
        else list.forEachIndexed { i, c ->
            Row(modifier = Modifier.fillMaxWidth().clickable { onPick(c.uuid) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(c.title ?: c.name ?: "Conversation", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A subtitle appears only when the conversation has a last message. It shows
                    // the sender and preview joined with " : ", and is dropped if both are null.
                    c.lastMessage?.let { m ->
                        val sub = listOfNotNull(m.senderName, m.preview).joinToString(" : ").takeIf { it.isNotBlank() }
                        sub?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
            }
            if (i < list.lastIndex) KrmDivider()
        }
    }
}

@Composable
private fun DocumentsStatusConfigStep(onPick: (String) -> Unit) {
    // The status keys here are what onPick stores in the config. The French labels are repeated in
    // ConfigurableWidgetRow's documents_status mapping, so any change must be made in both lists.
    val options = listOf("pending" to "En attente de validation", "sent" to "Envoyées, en attente de paiement", "partial" to "Partiellement payées", "overdue" to "En retard de paiement")
    Column(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, (status, label) ->
            Row(Modifier.fillMaxWidth().clickable { onPick(status) }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(label, style = KrmTheme.font(14.5, FontWeight.Medium), color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
                // The check icon has the same light-gray tint on every option; this step tracks no
                // selected state.
                Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g200)
            }
            if (i < options.lastIndex) KrmDivider()
        }
    }
}

/* ConfigurableWidgetRow — one configured widget row. Shows the type
   icon/label plus a lazily-fetched description of what it watches (affaire name / conversation
   title / status label), and reorder/remove controls. */
@Composable
fun ConfigurableWidgetRow(entry: HomeCardEntry, canUp: Boolean, canDown: Boolean, onUp: () -> Unit, onDown: () -> Unit, onRemove: () -> Unit) {
    val store = LocalAuthStore.current
    // Remembered per entry.key, so the label resets to null when this row is reused for a
    // different entry.
    val label = remember(entry.key) { mutableStateOf<String?>(null) }
    // Resolves the label once per entry key. For the watch types, the uuid is read from config
    // with a safe cast, so a missing or non-string value yields null. runCatching turns any fetch
    // failure into null, and a null label leaves the placeholder in place.
    LaunchedEffect(entry.key) {
        // For documents_status, no network call is made; the stored status maps straight to a
        // label. For example, "sent" becomes "Envoyées, en attente de paiement", and an unknown
        // status gives null.
        label.value = when (entry.id) {
            "affaire_watch" -> (entry.config?.get("affaire_uuid") as? String)?.let { uuid -> store.session?.let { s -> runCatching { AffaireRepository(s).show(uuid) }.getOrNull()?.let { it.name ?: it.code } } }
            "conversation_watch" -> (entry.config?.get("conversation_uuid") as? String)?.let { uuid -> store.session?.let { s -> runCatching { MessagingRepository(s).show(uuid) }.getOrNull()?.let { it.title ?: it.name } } }
            "documents_status" -> (entry.config?.get("status") as? String)?.let { when (it) { "pending" -> "En attente de validation"; "sent" -> "Envoyées, en attente de paiement"; "partial" -> "Partiellement payées"; "overdue" -> "En retard de paiement"; else -> null } }
            else -> null
        }
    }
    // Unknown entry ids fall back to the Construction icon with the raw id as the title.
    val (icon, typeLabel) = when (entry.id) {
        "documents_status" -> Icons.AutoMirrored.Filled.ReceiptLong to "Documents par statut"
        "affaire_watch" -> Icons.Filled.Construction to "Affaire suivie"
        "conversation_watch" -> Icons.AutoMirrored.Filled.Chat to "Conversation suivie"
        else -> Icons.Filled.Construction to entry.id
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, Modifier.size(20.dp), tint = krmPrimary)
        Column(Modifier.weight(1f)) {
            Text(typeLabel, color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.SemiBold))
            // The ellipsis shows both while the label is loading and when it could not be
            // resolved.
            Text(label.value ?: "…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The caller decides, through canUp and canDown, whether moving is possible. The tint dims
        // to match when a button is disabled.
        IconButton(onClick = onUp, enabled = canUp) { Icon(Icons.Filled.KeyboardArrowUp, "Monter", tint = if (canUp) KrmTheme.Gray.g600 else KrmTheme.Gray.g200) }
        IconButton(onClick = onDown, enabled = canDown) { Icon(Icons.Filled.KeyboardArrowDown, "Descendre", tint = if (canDown) KrmTheme.Gray.g600 else KrmTheme.Gray.g200) }
        // Remove has no enabled flag, so it is available for every row.
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, "Retirer", tint = KrmTheme.Gray.g400) }
    }
}
