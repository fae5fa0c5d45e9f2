/*
 * Renders one project material entry inside an enclosing Column: a title, a summary line and a
 * status badge. When the caller allows validation and the entry is pending, two buttons pass a
 * reject or validate repository call to projRun, along with the scope, store, report callback, a
 * confirmation message and reload.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtQty
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * detail is read only to turn lotId into a lot label; uuid is passed with material.id to both
 * repository calls.
 */
@Composable
internal fun ColumnScope.ProjectMaterialCard(
    material: ProjectMaterial, detail: ProjectDetail?, canValidate: Boolean,
    repo: ProjectRepository?, scope: CoroutineScope, store: AuthStore, report: (String?, String?) -> Unit,
    reload: () -> Unit, uuid: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                material.label ?: "Matériel", style = KrmTheme.font(14.5, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // This is null when there is no lotId, no detail, or no lot with that id, and
            // listOfNotNull then drops the lot part.
            val lotLabel = material.lotId?.let { id -> detail?.lots?.find { it.id == id }?.label }
            // When unit is null, trim removes the trailing space after the quantity, and a null
            // reference is left out of the joined line.
            Text(
                listOfNotNull(
                    "${docFmtQty(material.quantity ?: 0.0)} ${material.unit ?: ""}".trim(),
                    material.reference, lotLabel, docFmtDate(material.createdAt),
                ).joinToString(" · "),
                style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // Any status other than "validated" or "rejected", null included, shows the pending badge.
        KrmBadge(
            when (material.status) { "validated" -> "validated"; "rejected" -> "rejected"; else -> "pending" },
            when (material.status) { "validated" -> "Validé"; "rejected" -> "Refusé"; else -> "À valider" },
        )
    }
    // Buttons need the exact "pending" status, so a null or unknown status shows the pending badge
    // but no buttons.
    if (canValidate && material.status == "pending") {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Without a repository the click does nothing.
            TextButton(onClick = {
                val r = repo ?: return@TextButton
                projRun(scope, store, report, "Imputation refusée.", reload) { r.rejectMaterial(uuid, material.id) }
            }) {
                Text("Refuser", color = KrmTheme.dangerText)
            }
            // Works like the reject button; only the message and the repository method differ.
            TextButton(onClick = {
                val r = repo ?: return@TextButton
                projRun(scope, store, report, "Imputation validée.", reload) { r.validateMaterial(uuid, material.id) }
            }) {
                Text("Tout valider", color = KrmTheme.successText)
            }
        }
    }
}
