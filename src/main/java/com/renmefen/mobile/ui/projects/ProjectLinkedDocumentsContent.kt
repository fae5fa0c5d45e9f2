/*
 * Renders a project's linked documents as a list of rows, each with an optional unlink button,
 * followed by a "link a document" button when linking is allowed. State lives in MutableState
 * holders passed in by the caller, and this code only writes to them: unlinkDoc gets the chosen
 * document and linkingDoc is set to true. The caller reads those values and does the actual
 * linking and unlinking. busyAction is only read here, to disable the unlink buttons.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.documents.documentTypeLabel

// Linked-documents section of the project detail screen.
internal class ProjectLinkedDocumentsContent(
    private val linked: List<ProjectLinkedDocument>,
    private val canLink: Boolean,
    private val canUnlink: Boolean,
    private val documentsVisible: Boolean,
    private val nav: NavController,
    private val detail: ProjectDetail,
    private val unlinkDoc: MutableState<ProjectLinkedDocument?>,
    private val busyAction: MutableState<Boolean>,
    private val linkingDoc: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        linked.forEachIndexed { index, doc ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the document line all remaining width, so the unlink icon sits
                // at the end of the row.
                Box(modifier = Modifier.weight(1.0f)) {
                    // Subtitle example: with a total and blank notes it is just "<amount> HT";
                    // with neither, the joined string is empty and becomes null. The row is
                    // clickable only when documents are visible and the document has a uuid.
                    ProjLine(
                        icon = Icons.Filled.Description,
                        title = "${documentTypeLabel(doc.type)} ${doc.label}",
                        sub = listOfNotNull(
                            doc.totalHt?.let { "${docFmtMoney(it, detail.currency)} HT" },
                            doc.notes.takeIf { !it.isNullOrBlank() },
                        ).joinToString(" · ").takeIf { it.isNotBlank() },
                        onClick = if (documentsVisible && doc.uuid != null) {
                            { navigateToDocument(nav, doc) }
                        } else {
                            null
                        },
                    )
                }
                // Unlinking also needs a uuid, like navigation.
                if (canUnlink && doc.uuid != null) {
                    IconButton(
                        onClick = { unlinkDocument(doc, unlinkDoc) },
                        enabled = !busyAction.value,
                    ) {
                        Icon(Icons.Filled.LinkOff, contentDescription = null)
                    }
                }
            }
            // Dividers go only between rows, so 3 documents give 2 dividers.
            if (index < linked.lastIndex) {
                KrmDivider(indent = 46.dp)
            }
        }
        if (canLink) {
            // The full-width divider separates the list from the button only when there are rows
            // above it.
            if (linked.isNotEmpty()) {
                KrmDivider()
            }
            Box(modifier = Modifier.padding(10.dp)) {
                KrmSecondaryButton(
                    text = "Lier un document",
                    icon = Icons.Filled.Link,
                    onClick = { linkingDoc.value = true },
                )
            }
        }
    }

    private companion object {
        fun navigateToDocument(nav: NavController, doc: ProjectLinkedDocument) {
            // Only called when uuid is non-null, so the route never contains "null".
            nav.navigate("documents/${doc.uuid}")
        }

        fun unlinkDocument(
            doc: ProjectLinkedDocument,
            unlinkDoc: MutableState<ProjectLinkedDocument?>,
        ) {
            // This only records the selection; no unlinking happens here.
            unlinkDoc.value = doc
        }
    }
}
