/*
 * Renders the commercial documents of an affair as one section inside a lazy list item, one row
 * per document in list order. Each row shows an icon, a title, an optional line of date and
 * status, and an amount taken from totalTtc, or from totalHt when totalTtc is null, with an empty
 * text when docFmtMoney returns null. When hasDocuments is true, tapping a row navigates to
 * "documents/{uuid}". When canLinkDocs is true, the close button does not unlink anything itself:
 * it only stores the row's document in unlinkDoc, a state owned by the caller.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Receipt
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
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.documents.documentTypeLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.maintenance.Section

/**
 * Section listing the quotes and invoices of an affair; each row opens the document
 * when documents are available, or offers to unlink it when linking is allowed.
 */
@Composable
fun LazyItemScope.CommercialDocsItem(
    commercial: List<AffaireCommercialDoc>,
    hasDocuments: Boolean,
    nav: NavController,
    primary: Color,
    canLinkDocs: Boolean,
    unlinkDoc: MutableState<AffaireCommercialDoc?>
) {
    // The subtitle is the number of documents, so three documents show "3". An empty list still
    // calls Section, with subtitle "0" and no rows. In each row's title, a null or blank typeLabel
    // falls back to documentTypeLabel(type), and a null or blank number shows "(brouillon)".
    Section(
        title = "Devis et factures",
        subtitle = commercial.size.toString(),
        content = {
            commercial.forEachIndexed { idx, doc ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (hasDocuments) Modifier.clickable { nav.navigate("documents/${doc.uuid}") }
                            else Modifier
                        )
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    content = {
                        Icon(
                            imageVector = Icons.Filled.Receipt,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = primary
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                            content = {
                                val label = doc.typeLabel?.takeIf { it.isNotBlank() } ?: documentTypeLabel(doc.type)
                                val number = doc.number?.takeIf { it.isNotBlank() } ?: "(brouillon)"
                                Text(
                                    text = "$label $number",
                                    style = KrmTheme.font(14, FontWeight.Medium),
                                    color = KrmTheme.Gray.g900,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                val sub = listOfNotNull(
                                    docFmtDate(doc.date),
                                    commercialStatusLabel(doc.status)
                                ).joinToString(" · ")
                                if (sub.isNotEmpty()) {
                                    // listOfNotNull keeps only the non-null values among the
                                    // formatted date and the status label. With a date and no
                                    // status, the line is just the date with no " · " separator.
                                    // When both are null, the joined string is empty and this Text
                                    // is skipped, so the row keeps a single line.
                                    Text(
                                        text = sub,
                                        style = KrmTheme.captionFont,
                                        color = KrmTheme.Gray.g500,
                                        maxLines = 1
                                    )
                                }
                            }
                        )
                        Text(
                            text = docFmtMoney(doc.totalTtc ?: doc.totalHt, "EUR") ?: "",
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                            color = KrmTheme.Gray.g800
                        )
                        if (canLinkDocs) {
                            // The unlink button takes precedence over the chevron. With
                            // canLinkDocs true it is shown even when hasDocuments is also true. A
                            // tap replaces any document already held in unlinkDoc with this row's
                            // document.
                            IconButton(
                                onClick = { unlinkDoc.value = doc },
                                modifier = Modifier.size(32.dp),
                                content = {
                                    Icon(
                                        imageVector = Icons.Filled.Close,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = KrmTheme.Gray.g400
                                    )
                                }
                            )
                        } else if (hasDocuments) {
                            // The chevron is shown only when the row is clickable and there is no
                            // unlink button. When both flags are false, the row has no trailing
                            // element after the amount.
                            Icon(
                                imageVector = Icons.Filled.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = KrmTheme.Gray.g300
                            )
                        }
                    }
                )
                // A divider goes only between rows, never after the last one. With three documents
                // (lastIndex 2), dividers follow rows 0 and 1. The 46 dp indent equals 14 dp of
                // row padding, plus the 20 dp icon, plus 12 dp of spacing, so the line starts
                // under the text column.
                if (idx < commercial.lastIndex) KrmDivider(indent = 46.dp)
            }
        }
    )
}
