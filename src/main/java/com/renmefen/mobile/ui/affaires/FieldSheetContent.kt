/*
 * Lays out the body of a bottom sheet: a header row with a bold title and a close button, then a
 * scrollable, height-bounded column that hosts the caller's fields with 12 dp between them. The
 * close button only forwards the tap to onDismiss, so hiding the sheet stays with the caller.
 * Being a ColumnScope extension, it must be called inside a Column such as a sheet's content slot.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Contenu du bottom-sheet : entête (titre en gras + bouton fermeture) puis
 * corps défilant contenant les champs.
 */
@Composable
internal fun ColumnScope.FieldSheetContent(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // navigationBarsPadding and imePadding keep the whole sheet, header included, above the
    // navigation bar and the on-screen keyboard while a field is being edited.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
        // The start inset follows the theme spacing, but the end is only 8 dp because it sits next
        // to the icon button's own touch area.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width left after the button, so a long title wraps
            // instead of pushing the close button out of the row.
            Text(
                title,
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(size = 17, weight = FontWeight.Bold),
            )
            IconButton(onClick = onDismiss) {
                // The contentDescription is what screen readers announce for this icon-only
                // button.
                Icon(Icons.Filled.Close, contentDescription = "Fermer", tint = KrmTheme.Gray.g900)
            }
        }
        // Scroll autonome dans un conteneur borné en hauteur : sur les formulaires
        // longs, les champs du bas restent accessibles.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}
