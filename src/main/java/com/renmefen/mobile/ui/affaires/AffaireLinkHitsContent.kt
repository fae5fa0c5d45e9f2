/*
 * Shows document search hits as tappable rows and links the tapped document to the affaire
 * identified by uuid. Each tap launches a coroutine on scope that calls linkDocument with the
 * hit's uuid, then onLinked on success. busyState is raised during the call and disables every
 * row, and errorState receives the fieldError message on failure. Rows are read from hitsState.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.documents.documentTypeLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AffaireLinkHitsContent(
    private val hitsState: MutableState<List<ADocHit>>,
    private val repo: AffaireFieldRepository?,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val onLinked: () -> Unit,
    private val store: AuthStore,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        val hits = hitsState.value
        hits.forEachIndexed { i, h ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busyState.value && h.uuid != null) {
                        // A null repo turns the tap into a no-op.
                        val r = repo ?: return@clickable
                        val du = h.uuid ?: return@clickable
                        scope.launch {
                            busyState.value = true
                            errorState.value = null
                            try {
                                r.linkDocument(uuid, du)
                                onLinked()
                            } catch (e: Exception) {
                                errorState.value = fieldError(store, e)
                            }
                            // Runs after both success and a caught failure, so the rows become
                            // tappable again either way.
                            busyState.value = false
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // listOfNotNull drops a null type label, so a hit with no label and no number
                // shows just "(brouillon)".
                Text(
                    listOfNotNull(documentTypeLabel(h.type), h.documentNumber ?: "(brouillon)")
                        .joinToString(" "),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.Medium),
                )
                // Joins only the non-null parts with " · ", and amounts are always formatted as
                // EUR.
                val sub = listOfNotNull(
                    h.customerName,
                    docFmtDate(h.date),
                    h.total?.let { docFmtMoney(it, currency = "EUR") },
                ).joinToString(" · ")
                // When customer, date and total are all null, sub is empty and the hit's text is
                // shown instead.
                Text(
                    sub.ifBlank { h.text ?: "" },
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Draws a divider only between rows, never after the last one.
            if (i < hitsState.value.lastIndex) KrmDivider(indent = 12.dp)
        }
    }
}
