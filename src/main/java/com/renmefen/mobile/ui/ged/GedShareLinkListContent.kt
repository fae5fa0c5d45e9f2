/*
 * Renders every share link in a shared list as one row with a status icon, a label, a summary line
 * and action buttons, with dividers between rows. The class holds no state of its own: it reads
 * and writes Compose state owned by the caller, so any change to the list or to `revoking`
 * recomposes the rows. The copy and share buttons pass the link's url to helper functions. The
 * edit button only sets `editingLink`. The delete button hands the repository, scope, store and
 * state objects to `revokeLink`.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

internal class GedShareLinkListContent(
    private val links: SnapshotStateList<GedShareLink>,
    private val primary: Color,
    private val context: Context,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val repository: GedRepository,
    private val editingLink: MutableState<GedShareLink?>,
    private val revoking: MutableState<Long?>,
    private val error: MutableState<String?>,
    private val created: MutableState<GedShareLink?>,
) {
    @Composable
    fun ColumnScope.Content() {
        links.forEachIndexed { index, link ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only an explicit `false` counts as invalid, so a null `isValid` still shows the
                // normal link icon in the primary colour.
                Icon(
                    if (link.isValid == false) Icons.Filled.LinkOff else Icons.Filled.Link,
                    null,
                    Modifier.size(18.dp),
                    tint = if (link.isValid == false) KrmTheme.Gray.g400 else primary,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // A null or blank label falls back to the default title.
                    Text(link.label?.ifBlank { null } ?: "Lien de partage", style = KrmTheme.font(13.5, FontWeight.SemiBold), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // When `fmtShareDate` returns null, the summary says "sans expiration" instead
                    // of a date.
                    val expiry = fmtShareDate(link.expiresAt)?.let { "expire le $it" } ?: "sans expiration"
                    // For example, a count of 3 with a maximum of 10 gives "3 télécharg. / 10". A
                    // null or zero maximum drops the " / n" suffix, and a null count shows 0.
                    val downloads = "${link.downloadCount ?: 0} télécharg.${link.maxDownloads?.takeIf { it > 0 }?.let { " / $it" }.orEmpty()}"
                    val state = if (link.isValid == false) "expiré" else null
                    // `listOfNotNull` drops the null state for links that are not expired, so
                    // those show only two parts joined by " · ".
                    Text(listOfNotNull(expiry, downloads, state).joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { copyToClipboard(context, "Lien de partage KRM", link.url) }, Modifier.size(36.dp)) {
                    Icon(Icons.Filled.ContentCopy, "Copier le lien", Modifier.size(16.dp), tint = primary)
                }
                IconButton(onClick = { shareTextWithIntent(context, link.url, link.label) }, Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Share, "Partager le lien", Modifier.size(16.dp), tint = primary)
                }
                // The edit action is shown only when the store reports the "media.wave2"
                // capability.
                if (store.hasCapability("media.wave2")) {
                    IconButton(onClick = { editingLink.value = link }, Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Edit, "Modifier le lien", Modifier.size(16.dp), tint = primary)
                    }
                }
                // `revoking` holds the id of the link being deleted. While it is non-null, every
                // row's delete button is disabled, so only one revoke can run at a time.
                IconButton(
                    onClick = { revokeLink(scope, revoking, repository, links, store, error, created, link) },
                    Modifier.size(36.dp),
                    enabled = revoking.value == null,
                ) {
                    // Only the row whose id matches the pending revoke shows the spinner. The
                    // other rows keep the disabled delete icon.
                    if (revoking.value == link.id) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = KrmTheme.Orange.o500)
                    } else {
                        Icon(Icons.Filled.Delete, "Supprimer le lien", Modifier.size(16.dp), tint = KrmTheme.Orange.o500)
                    }
                }
            }
            // No divider follows the last row. The 38.dp indent equals 12.dp start padding, plus
            // the 18.dp icon, plus 8.dp spacing, so the divider lines up with the text column.
            if (index < links.lastIndex) KrmDivider(indent = 38.dp)
        }
    }
}
