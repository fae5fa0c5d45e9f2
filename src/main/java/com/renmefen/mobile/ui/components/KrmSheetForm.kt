/*
 * Builds the layout pieces of a form shown in a sheet: a column with a title, scrolling content
 * and a fixed footer, a two-button footer, and a field that opens a dropdown. KrmSheetForm takes
 * its content as a LazyListScope lambda, so callers add item blocks rather than plain composables.
 * KrmMenuField joins KrmLabel and KrmPickerField with a DropdownMenu whose open flag is local
 * state.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Formulaire de feuille : titre, contenu défilant ([content]) et pied fixe ([footer]). */
@Composable
fun KrmSheetForm(title: String, footer: @Composable () -> Unit, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
        Text(title, style = KrmTheme.headingFont, color = KrmTheme.Gray.g900,
            modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp))
        // weight(1f, fill = false) lets the list use only the height it needs, yet shrink and
        // scroll when content is long, so the footer Box below stays on screen.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f, fill = false),
            contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        // The footer sits outside the LazyColumn, so it never scrolls away with the content.
        Box(Modifier.padding(horizontal = KrmTheme.spacing, vertical = 12.dp)) { footer() }
    }
}

/** Pied de feuille : Annuler et action principale (indicateur pendant [busy]). */
@Composable
fun KrmSheetFooter(
    cancelLabel: String,
    confirmLabel: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    busy: Boolean = false,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // While busy, cancel is disabled so the sheet cannot be left in the middle of an action.
        KrmSecondaryButton(cancelLabel, Modifier.weight(1f), enabled = !busy, onClick = onCancel)
        // Confirm needs confirmEnabled and not busy. For example, confirmEnabled true with busy
        // true gives a disabled button that shows its loading state.
        KrmPrimaryButton(confirmLabel, Modifier.weight(1f), loading = busy, enabled = confirmEnabled && !busy, onClick = onConfirm)
    }
}

/** Champ à menu déroulant : [options] en paires (libellé, valeur), [onSelect] reçoit la valeur. */
@Composable
fun KrmMenuField(value: String, label: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    // open is true only between a tap on the field and either a dismiss or a choice.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KrmLabel(label)
        Box {
            // The field shows the caller's value string as given. It is not looked up in options,
            // so the caller chooses the displayed text.
            KrmPickerField(value) { open = true }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each pair is read as text first, then value. A tap closes the menu before
                // handing the value to onSelect.
                options.forEach { (text, v) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(v) })
                }
            }
        }
    }
}
