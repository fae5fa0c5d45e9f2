/*
 * Shared building blocks for the project screens: a titled card section, an empty-state shortcut,
 * and the material line card with its edit sheet. The edit sheet copies the line's fields into
 * local state, validates the quantity on save, and sends label, quantity, unit and reference as
 * one update map. Save and delete both run through a local helper that toggles busy, calls
 * onConfirm on success and shows store.errorText on failure. The row only wires a tap to editing
 * when project detail is loaded and update or delete is allowed.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLabel
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtQty
import com.renmefen.mobile.ui.ged.SheetHeader
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bloc de section : titre facultatif puis une carte. */
@Composable
internal fun SectionBlock(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(horizontal = KrmTheme.spacing, vertical = 4.dp)) {
        // The label's horizontal padding is set to zero; the Column already applies
        // KrmTheme.spacing on both sides.
        title?.let { KrmSectionLabel(it, Modifier.padding(horizontal = 0.dp)) }
        KrmCard(content = content)
    }
}

/** Message vide : icône, titre, texte. */
@Composable
internal fun EmptyMessage(title: String, body: String, icon: ImageVector) = KrmEmptyState(icon, title, body)

/** Modification (libellé, quantité, unité, référence) ou suppression d'une ligne de matériel. */
@Composable
internal fun ProjectMaterialEditSheet(
    repo: ProjectRepository?, uuid: String, material: ProjectMaterial, canUpdate: Boolean, canDelete: Boolean,
    onDismiss: () -> Unit, onConfirm: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val label = remember { mutableStateOf(material.label ?: "") }
    // The quantity is shown through docFmtQty and edited as text; it is parsed back only when
    // saving.
    val quantity = remember { mutableStateOf(material.quantity?.let { docFmtQty(it) } ?: "") }
    val unit = remember { mutableStateOf(material.unit ?: "") }
    val reference = remember { mutableStateOf(material.reference ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A null repo does nothing; otherwise busy is set and the error cleared. onConfirm runs only
    // after block succeeds, any Exception becomes the banner text, and busy is cleared either way.
    fun run(block: suspend (ProjectRepository) -> Unit) {
        val r = repo ?: return
        scope.launch {
            busy.value = true; error.value = null
            try { block(r); onConfirm() } catch (e: Exception) { error.value = store.errorText(e) }
            busy.value = false
        }
    }
    // Dismissal by swipe or outside tap is ignored while busy.
    KrmModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetHeader("Matériel", onClose = onDismiss)
            error.value?.let { KrmErrorBanner(it) }
            KrmLabel("Libellé", required = true)
            KrmTextField(value = label.value, onValueChange = { label.value = it })
            KrmLabel("Quantité", required = true)
            KrmTextField(value = quantity.value, onValueChange = { quantity.value = it }, keyboardType = KeyboardType.Decimal)
            KrmLabel("Unité")
            KrmTextField(value = unit.value, onValueChange = { unit.value = it })
            KrmLabel("Référence")
            KrmTextField(value = reference.value, onValueChange = { reference.value = it })
            // Save needs a non-blank label. The quantity is checked on click: unreadable or
            // negative input sets an error, while zero is accepted. Text fields are trimmed, and
            // an empty unit or reference is sent as an empty string rather than null.
            if (canUpdate) KrmPrimaryButton("Enregistrer", loading = busy.value, enabled = !busy.value && label.value.isNotBlank(), onClick = {
                val q = projParseDecimal(quantity.value)
                if (q == null || q < 0.0) { error.value = "Quantité illisible."; return@KrmPrimaryButton }
                run { r ->
                    r.updateProjectMaterial(uuid, material, mapOf("label" to label.value.trim(), "quantity" to q,
                        "unit" to unit.value.trim(), "reference" to reference.value.trim()))
                }
            })
            // Deletion is immediate, without confirmation, and ends in onConfirm like a save.
            if (canDelete) TextButton(onClick = { run { r -> r.deleteProjectMaterial(uuid, material) } }, enabled = !busy.value) {
                Text("Supprimer la ligne", color = KrmTheme.danger)
            }
        }
    }
}

/** Carte d'une ligne de matériel ; un appui ouvre l'édition si elle est permise. */
@Composable
internal fun ProjectMaterialRow(
    material: ProjectMaterial, p: ProjectDetail?, matUpd: Boolean, matDel: Boolean, reload: () -> Unit,
    editing: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>, canValidate: Boolean, repo: ProjectRepository?,
    scope: CoroutineScope, store: AuthStore, report: (String?, String?) -> Unit, uuid: String,
) {
    // The card gets a click action only when p is non-null and matUpd or matDel is true; otherwise
    // onClick is null. The action is built by ProjectMaterialEditAction from the detail, the line,
    // reload and the shared editing holder.
    KrmCard(onClick = if (p != null && (matUpd || matDel)) ProjectMaterialEditAction(p, material, reload, editing) else null) {
        // Card content receives the validation right, repository, scope, store, report callback
        // and reload, whether or not the card is tappable.
        ProjectMaterialCard(material, p, canValidate, repo, scope, store, report, reload, uuid)
    }
}
