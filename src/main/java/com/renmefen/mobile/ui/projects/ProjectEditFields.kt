/*
 * Small Compose input pieces for the project forms, mostly thin wrappers that fix arguments of
 * KrmTextField or OutlinedTextField. The picker-style fields (choice dropdown and date) are built
 * on KrmTextFieldRow in read-only mode with an onTap callback, so their text never changes by
 * typing. The caller changes the underlying value through the menu's onChoose or its own date
 * picker. Free-text and amount fields hand raw strings back through their change callback and
 * leave parsing to the caller.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme

/** Champ texte du formulaire projet ; [readOnly] le verrouille. */
@Composable
fun KrmMemoTextField(
    value: String, onValueChange: (String) -> Unit, label: String, placeholder: String,
    singleLine: Boolean = false, minLines: Int = 1, capitalize: KeyboardCapitalization = KeyboardCapitalization.None,
    readOnly: Boolean = false, modifier: Modifier = Modifier,
) {
    // readOnly is passed on as enabled = !readOnly, so a locked memo field is disabled rather than
    // kept focusable.
    KrmTextField(label, value, onValueChange, modifier, placeholder, singleLine, minLines, enabled = !readOnly, capitalization = capitalize)
}

/** Liste déroulante (code, libellé) ; [maxItems] lignes visibles avant défilement. */
@Composable
fun KrmChoiceDropdown(
    value: String, options: List<Pair<String, String>>, onChoose: (String) -> Unit, label: String, maxItems: Int,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    // Menu open flag, kept across recompositions; a tap on the field sets it, and dismissal or
    // picking an item clears it.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        // Shows the label paired with the current code, falling back to the raw value: with
        // options [("A","Alpha")], value "A" shows "Alpha" and value "Z" shows "Z". The field's
        // own change handler is a no-op.
        KrmTextFieldRow(options.firstOrNull { it.first == value }?.second ?: value, {}, label, "", singleLine = true,
            readOnly = true, enabled = enabled, onTap = { open.value = true })
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Caps the list at 48 dp per visible item, so maxItems = 5 gives 240 dp and longer
            // lists scroll inside the menu.
            Column(Modifier.heightIn(max = (48 * maxItems).dp).verticalScroll(rememberScrollState())) {
                options.forEach { (code, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open.value = false; onChoose(code) })
                }
            }
        }
    }
}

/** Champ date (affiché en français) ouvrant le sélecteur. */
@Composable
fun DateField(label: String, value: String?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // When docFmtDate yields null the text is empty and the jj/mm/aaaa placeholder shows; a tap
    // calls the caller's onClick, which is expected to open the picker.
    KrmTextFieldRow(docFmtDate(value) ?: "", {}, label, "jj/mm/aaaa", singleLine = true, readOnly = true, enabled = enabled,
        onTap = onClick, modifier = modifier)
}

/** Champ montant (clavier décimal). */
@Composable
fun MoneyField(value: String, onChange: (String) -> Unit, label: String, placeholder: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    KrmTextField(label, value, onChange, modifier, placeholder, enabled = enabled, keyboardType = KeyboardType.Decimal)
}

/** Champ une ligne ; en lecture seule, un appui appelle [onTap]. */
@Composable
fun KrmTextFieldRow(
    value: String, onValueChange: (String) -> Unit, label: String, placeholder: String, singleLine: Boolean = true,
    readOnly: Boolean = false, enabled: Boolean = true, onTap: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null, modifier: Modifier = Modifier,
) {
    Box(modifier) {
        OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, readOnly = readOnly,
            label = { Text(label) }, placeholder = { Text(placeholder, color = KrmTheme.Gray.g400) }, leadingIcon = leading,
            singleLine = singleLine, textStyle = KrmTheme.bodyFont)
        // The Box is composed after the field and sized to it, so it sits on top and receives the
        // taps, turning the whole read-only field into a button. It is only added when the field
        // is read-only, enabled and has an onTap; otherwise taps reach the text field itself.
        if (readOnly && enabled && onTap != null) Box(Modifier.matchParentSize().clickable(onClick = onTap))
    }
}

/** Bouton discret (texte). */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = KrmTheme.Gray.g700) }
}
