/*
 * Shows a bottom sheet for choosing one value from a list, filtered by a search field, with an
 * optional leading row that stands for no value. The query is local state; its trimmed text
 * filters items through KrmPickerItem.matches on every recomposition. Rows are drawn by
 * PickerLine, which marks the row whose key equals selected. A tap calls onSelect before
 * onDismiss, so the caller has the value before the sheet closes.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Feuille de choix dans une liste avec recherche (titre et sous-titre de [KrmPickerItem]).
 * [allLabel] ajoute en tête une ligne « aucun / tous » qui renvoie null. Un choix appelle
 * [onSelect] puis ferme la feuille ([onDismiss]).
 */
@Composable
fun <T> KrmSearchPickerSheet(
    title: String,
    items: List<KrmPickerItem<T>>,
    selected: T?,
    onDismiss: () -> Unit,
    searchPlaceholder: String = "Rechercher…",
    allLabel: String? = null,
    onSelect: (T?) -> Unit,
) {
    // The query is remembered inside this composable, so it starts empty again whenever the sheet
    // leaves composition and reopens.
    var query by remember { mutableStateOf("") }
    // The query is trimmed before matching, so "  vis " filters the same as "vis". What an empty
    // query matches is left to matches.
    val shown = items.filter { it.matches(query.trim()) }
    KrmModalBottomSheet(onDismissRequest = onDismiss, containerColor = KrmTheme.cardBackground) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Text(title, style = KrmTheme.headingFont, color = KrmTheme.Gray.g900,
                modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(searchPlaceholder) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 4.dp),
            )
            // weight(1f, fill = false) lets the list stay as short as its rows but never push past
            // the space left under the title and search field.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                // The all row ignores the query and stays visible whatever is typed. It shows as
                // selected when selected is null and returns null to onSelect.
                if (allLabel != null) item {
                    PickerLine(allLabel, null, selected == null) { onSelect(null); onDismiss() }
                }
                // The checkmark relies on == between item.key and selected, so T's equals decides
                // it. Items sharing a key would all be marked.
                items(shown) { item ->
                    PickerLine(item.title, item.subtitle, item.key == selected) { onSelect(item.key); onDismiss() }
                }
                // The message depends only on shown, so it can appear under the all row when the
                // search matches nothing.
                if (shown.isEmpty()) item {
                    Text("Aucun résultat.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing, vertical = 12.dp))
                }
            }
        }
    }
}

@Composable
private fun PickerLine(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column pushes the check icon to the right edge, so long titles wrap
        // before reaching it.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (selected) krmPrimary else KrmTheme.Gray.g900,
                style = KrmTheme.font(15, if (selected) FontWeight.SemiBold else FontWeight.Normal))
            subtitle?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = krmPrimary)
    }
}
