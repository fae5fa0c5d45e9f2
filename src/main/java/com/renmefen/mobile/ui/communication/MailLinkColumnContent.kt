/*
 * Renders each mail link as a row with a link icon, a label with a type caption, and an unlink
 * button, with dividers between rows. linkRoute(visibleIds, link) chooses the row's destination. A
 * null route makes the row non-clickable and grays its icon. The unlink button only writes the
 * link into the shared confirmUnlink state and removes nothing itself.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

// Fila por vínculo: icono link → etiqueta + tipo.
internal class MailLinkColumnContent(
    private val links: List<MailLink>,
    private val nav: NavController,
    private val visibleIds: Set<String>,
    private val primary: Color,
    private val confirmUnlink: MutableState<MailLink?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The index is used only to skip the divider after the last row.
        links.forEachIndexed { index, link ->
            val route = linkRoute(visibleIds, link)
            // The click modifier is inserted before the padding, so the whole padded row area
            // responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (route != null) {
                            Modifier.clickable { nav.navigate(route) }
                        } else {
                            // The empty Modifier leaves the chain unchanged, so rows without a
                            // route still get the same padding.
                            Modifier
                        },
                    )
                    .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tint is the only visual cue of whether the row navigates: primary when a
                // route exists, gray otherwise.
                Icon(
                    Icons.Filled.Link,
                    contentDescription = null,
                    tint = if (route != null) primary else KrmTheme.Gray.g400,
                    modifier = Modifier.size(20.dp),
                )
                // weight(1f) gives the text column all leftover width, which keeps the unlink
                // button pinned at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = link.label ?: "—",
                        style = KrmTheme.font(14, FontWeight.Medium),
                        color = KrmTheme.Gray.g900,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Falls back from typeLabel to kind to empty, so a null typeLabel with kind
                    // "x" shows "x".
                    Text(
                        text = link.typeLabel ?: link.kind ?: "",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }
                // Desvincular: pide confirmación antes de quitar el vínculo.
                IconButton(onClick = { confirmUnlink.value = link }) {
                    Icon(
                        Icons.Filled.LinkOff,
                        "Desvincular",
                        tint = KrmTheme.Gray.g400,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // With three links, lastIndex is 2, so dividers follow rows 0 and 1 only. The 46dp
            // indent equals 14dp padding plus the 20dp icon plus 12dp spacing, which lines it up
            // with the text.
            if (index < links.lastIndex) KrmDivider(indent = 46.dp)
        }
    }
}
