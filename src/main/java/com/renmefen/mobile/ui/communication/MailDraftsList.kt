/*
 * Draws the e-mail drafts list as a stateless view whose caller owns every value and reacts to the
 * callbacks. The segments pass the keys "pending", "sent" or "rejected" to onStatus, pulling down
 * calls onRefresh, and tapping a row calls onReview with that draft.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

/** Liste des brouillons d'e-mail : statut (segments), erreur, liste tirable pour rafraîchir. */
@Composable
internal fun MailDraftsList(
    pad: PaddingValues,
    statusFilter: String,
    items: List<MailDraftItem>,
    loading: Boolean,
    refreshing: Boolean,
    error: String?,
    onStatus: (String) -> Unit,
    onRefresh: () -> Unit,
    onReview: (MailDraftItem) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(pad)) {
        KrmSegmented(listOf("pending" to "À valider", "sent" to "Envoyés", "rejected" to "Refusés"), statusFilter,
            Modifier.padding(KrmTheme.spacing), onStatus)
        error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            when {
                // The loader replaces the list only when there are no items, so a reload over
                // existing rows keeps them visible.
                loading && items.isEmpty() -> KrmLoading()
                // The empty state is shown only without an error. With an error and no items, an
                // empty list sits under the banner.
                items.isEmpty() && error == null -> KrmEmptyState(title = "Aucun brouillon", message = "Les brouillons préparés par l'assistant apparaissent ici.")
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                    items(items, key = { it.id }) { d ->
                        Column(Modifier.fillMaxWidth().clickable { onReview(d) }.padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(d.subject ?: "(sans objet)", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The recipient falls back from name to address to "—".
                            Text("À : ${d.toName ?: d.toAddress ?: "—"}", color = KrmTheme.Gray.g700, style = KrmTheme.captionFont, maxLines = 1)
                            // A non-blank reason, the status label and a non-blank relative time
                            // are joined with " · ". For example, a draft with no reason shows
                            // only the label and the time.
                            Text(listOfNotNull(d.reason?.takeIf { it.isNotBlank() }, draftStatusLabel(d.status),
                                relativeTime(d.createdAt).takeIf { it.isNotBlank() }).joinToString(" · "),
                                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1)
                        }
                        KrmDivider()
                    }
                }
            }
        }
    }
}
