/*
 * Renders a customer's contacts as rows, each showing a name, a role/e-mail line and call, mail,
 * edit and delete buttons, followed by an optional add button. The three ct flags decide which
 * edit, delete and add controls appear. The class never changes data itself. Edit and add write a
 * (true, contact-or-null) pair into contactEditState. Delete only queues a confirmation message
 * and a deferred action in pendingDeleteState, so nothing is removed until that pending action is
 * run elsewhere.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * The MutableState fields come from the caller and are written here but never read, so the caller
 * decides how each request is shown and carried out.
 */
internal class CustomerContactsContent(
  private val contacts: List<CustomerContact>,
  private val ctCreate: Boolean,
  private val ctUpdate: Boolean,
  private val ctDelete: Boolean,
  private val detail: CustomerDetail,
  private val uuid: String,
  private val repository: CustomerReadRepository,
  private val detailState: MutableState<CustomerDetail?>,
  private val tabCanState: MutableState<Map<String, Map<String, Boolean>>>,
  private val store: AuthStore,
  private val context: Context,
  private val primary: Color,
  private val contactEditState: MutableState<Pair<Boolean, CustomerContact?>>,
  private val errorState: MutableState<String?>,
  private val pendingDeleteState: MutableState<Pair<String, suspend (CustomerManageRepository) -> Unit>?>,
) {
  @Composable
  fun Content() {
    contacts.forEachIndexed { i, c ->
      Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Filled.Person, null, Modifier.size(20.dp), tint = KrmTheme.Gray.g400)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
          // A null or blank name falls back to the fixed label "Contact".
          Text(c.name?.takeIf { it.isNotBlank() } ?: "Contact", color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.font(14, FontWeight.SemiBold))
          // Secondary line: role and e-mail, whichever are present
          val sub = listOfNotNull(c.role?.takeIf { it.isNotBlank() }, c.email?.takeIf { it.isNotBlank() }).joinToString(" · ").takeIf { it.isNotBlank() }
          // With role "Buyer" and a null e-mail, sub is "Buyer". With both blank the joined string
          // is empty, so the line is omitted.
          if (sub != null) Text(sub, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont)
        }
        // A whitespace-only phone counts as absent, so no call button is shown.
        val phone = c.phone?.takeIf { it.isNotBlank() }
        if (phone != null) {
          // Keying on context and phone keeps the same click lambda across recompositions until
          // either value changes.
          val call = remember(context, phone) { { dial(context, phone) } }
          IconButton(onClick = call) { PhoneButtonIcon(tint = primary) }
        }
        val email = c.email?.takeIf { it.isNotBlank() }
        if (email != null) {
          val mail = remember(context, email) { { mail(context, email) } }
          IconButton(onClick = mail) { MailButtonIcon(tint = primary) }
        }
        // Contacts without an id get neither an edit nor a delete button.
        if (ctUpdate && c.id != null) {
          // The pair (true, c) opens the editor on this contact. The trailing Unit keeps the
          // lambda's type () -> Unit.
          val edit = remember(c) { { contactEditState.value = true to c; Unit } }
          IconButton(onClick = edit) { contactEditIcon() }
        }
        if (ctDelete && c.id != null) {
          // A click only hands askDelete the prompt and the delete action. A null name yields the
          // prompt with an empty name.
          val del = remember(c, detail, uuid, repository, detailState, tabCanState, store) { {
            askDelete(pendingDeleteState, "Supprimer le contact ${c.name ?: ""} ?",
              deleteContactAction(detail, uuid, c, repository, store, detailState, tabCanState, errorState))
            Unit
          } }
          IconButton(onClick = del) { contactDeleteIcon() }
        }
      }
      // Dividers go only between rows. The 44dp indent is 14dp padding + 20dp icon + 10dp spacing,
      // so each divider lines up with the text column.
      if (i < contacts.lastIndex) KrmDivider(indent = 44.dp)
    }
    if (ctCreate) {
      // A full-width divider separates the add button from the list, but only when the list is
      // non-empty.
      if (contacts.isNotEmpty()) KrmDivider()
      Box(Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
        // The pair (true, null) opens the editor in create mode.
        val create = remember { { contactEditState.value = true to null; Unit } }
        KrmSecondaryButton("Ajouter un contact", icon = Icons.Filled.Add, onClick = create)
      }
    }
  }
}
