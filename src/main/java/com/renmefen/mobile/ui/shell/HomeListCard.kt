/*
 * Loads and renders the short lists shown on home cards. rememberHomeItems runs a loader supplied
 * by the caller against the current session and exposes the result as Compose state, where null
 * means the list is not loaded yet. HomeListCard reads that value and shows a spinner, an empty
 * message or up to five clickable rows. The two are meant to be chained: the state returned by the
 * first becomes the items argument of the second.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Lignes d'une carte d'accueil, chargées avec la session active (au plus 5) ; null tant que le
 * chargement n'a pas abouti, liste vide si la requête échoue.
 */
@Composable
internal fun <T> rememberHomeItems(key: Any? = null, load: suspend (SessionStore.Session) -> List<T>?): MutableState<List<T>?> {
    val store = LocalAuthStore.current
    // Keyed on key, so a new key drops the old list and brings the spinner back until the new load
    // finishes.
    val items = remember(key) { mutableStateOf<List<T>?>(null) }
    // Restarts on a new session or a new key, and Compose cancels the load still running before it
    // starts the next one.
    LaunchedEffect(store.session, key) {
        // With no session nothing is loaded and the state keeps its current value, which is null
        // on first composition.
        val s = store.session ?: return@LaunchedEffect
        // A thrown error and a null result both become an empty list, so the card shows its empty
        // text. A result of 8 rows keeps only the first 5.
        items.value = runCatching { load(s) }.getOrNull().orEmpty().take(5)
    }
    return items
}

/**
 * Carte d'accueil à courte liste : en-tête (icône, titre, compte, [action]) puis une ligne
 * titre / sous-titre par élément ; un clic ouvre l'élément. [top] s'insère sous l'en-tête.
 */
@Composable
internal fun <T> HomeListCard(
    icon: ImageVector,
    title: String,
    empty: String,
    items: List<T>?,
    line: (T) -> Pair<String, String?>,
    onOpen: (T) -> Unit,
    action: (@Composable () -> Unit)? = null,
    top: (@Composable () -> Unit)? = null,
) {
    KrmCard(padding = 0.dp) {
        // The count appears only for a non-empty loaded list: 3 items give "3", while a loading or
        // empty list shows no count.
        CardTitle(icon, title, items?.size?.takeIf { it > 0 }?.toString(), action = action)
        // At a call site, a trailing lambda binds to this last parameter, so that block renders
        // between the header and the rows.
        top?.invoke()
        when {
            items == null -> CircularProgressIndicator(Modifier.padding(14.dp).size(20.dp), strokeWidth = 2.dp)
            items.isEmpty() -> Text(empty, Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            else -> items.forEachIndexed { i, item ->
                val (main, sub) = line(item)
                Row(Modifier.fillMaxWidth().clickable { onOpen(item) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(main, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Blank subtitles are skipped. A joinToString over an empty list gives "",
                        // which leaves a one-line row.
                        sub?.takeIf { it.isNotBlank() }?.let {
                            Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
                }
                // Dividers are drawn between rows only, with none after the last row.
                if (i < items.lastIndex) KrmDivider(indent = 14.dp)
            }
        }
    }
}
