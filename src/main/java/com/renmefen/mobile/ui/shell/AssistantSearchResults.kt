/*
 * Draws a list of search results into a column the caller provides, one row per result with
 * dividers between rows. Each row gets a route only when it has a native route and either has no
 * module or its module is in the visible set. Routed rows are tappable list rows. The others are
 * drawn greyed out with a web hint and no click handler.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmListRow
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Holds one rendering's inputs; the instance can be called like a function, as in results(this)
 * inside a Column.
 */
internal class AssistantSearchResults(
    private val rows: List<SearchResult>,
    private val onDismiss: () -> Unit,
    private val nav: NavController,
    private val visibleModuleIds: Set<String>,
) {

    @Composable
    operator fun invoke(column: ColumnScope) {
        // The route is null when nativeRoute is null, or when moduleId is set but not in
        // visibleModuleIds. For example, moduleId "a" with a visible set of {"b"} falls to the
        // plain row even if nativeRoute exists. A null moduleId always keeps nativeRoute.
        rows.forEachIndexed { i, r ->
                    val route = if (r.moduleId == null || visibleModuleIds.contains(r.moduleId)) r.nativeRoute else null
                    if (route != null) {
                        // The tap dismisses first and then navigates. runCatching swallows any
                        // exception from navigate, so the dismiss has already happened even if the
                        // route cannot be resolved. A missing label shows "—".
                        KrmListRow(
                            title = r.label ?: "—",
                            subtitle = r.sub,
                            leading = iconFor(r),
                            onClick = { onDismiss(); runCatching { nav.navigate(route) } },
                        )
                    } else {
                        // Pas d'écran natif accessible pour cet item : ligne non cliquable.
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // A grey tile with a lighter icon tint marks the row as inactive, next
                            // to the clickable rows.
                            Box(
                                Modifier.size(36.dp)
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(KrmTheme.Gray.g100),
                                contentAlignment = Alignment.Center,
                            ) { Icon(iconFor(r), null, Modifier.size(18.dp), tint = KrmTheme.Gray.g400) }
                            // weight(1f) gives the text all the leftover width, which keeps the
                            // web hint pinned at the row's end.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(r.label ?: "—", maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g500)
                                // When sub is null the caption is left out rather than shown
                                // empty.
                                r.sub?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
                            }
                            // The hint is only visual; this Row has no click handler.
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Icon(Icons.Filled.OpenInBrowser, null, Modifier.size(14.dp), tint = KrmTheme.Gray.g300)
                                Text("Ouvrir sur le web", style = KrmTheme.font(11),
                                    color = KrmTheme.Gray.textMuted)
                            }
                        }
                    }
                    // Dividers go only between rows, so a single result has none and an empty list
                    // draws nothing.
                    if (i < rows.lastIndex) KrmDivider(indent = 64.dp)
                }
    }
}
