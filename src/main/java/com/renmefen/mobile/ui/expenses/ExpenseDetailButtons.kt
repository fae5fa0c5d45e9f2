/*
 * Renders an expense report's action buttons as a vertical stack inside a lazy list item. Each
 * button only writes true into one of the caller's MutableState flags, so whoever reads those
 * flags reacts to the click. While busy is true, every button is disabled, and canModify and
 * detail.canSubmit decide which controls appear.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Keeps no state of its own; the flags belong to the caller and are read at each recomposition.
 */
internal class ExpenseDetailButtons(
    private val canModify: Boolean,
    private val detail: ExpenseDetail,
    private val busy: MutableState<Boolean>,
    private val showAddLine: MutableState<Boolean>,
    private val editingReport: MutableState<Boolean>,
    private val confirmSubmit: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * As an extension on LazyItemScope, Content can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            KrmSecondaryButton(
                "Ajouter une ligne",
                icon = Icons.Filled.Add,
                enabled = !busy.value,
                onClick = { showAddLine.value = true },
            )
            if (canModify) {
                KrmSecondaryButton(
                    "Modifier la note",
                    icon = Icons.Filled.Edit,
                    enabled = !busy.value,
                    onClick = { editingReport.value = true },
                )
            }
            // Comparing with true makes a null canSubmit behave like false, so the hint text shows
            // instead of the button.
            if (detail.canSubmit == true) {
                KrmPrimaryButton(
                    if (busy.value) "Patientez…" else "Soumettre la note",
                    icon = Icons.Filled.Send,
                    loading = busy.value,
                    enabled = !busy.value,
                    onClick = { confirmSubmit.value = true },
                )
            } else {
                Text(
                    "Ajoutez au moins une ligne pour pouvoir soumettre la note.",
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
            }
            // Unlike the edit button, delete appears whatever canModify is, and it only raises
            // confirmDelete without deleting anything itself.
            KrmSecondaryButton(
                "Supprimer la note",
                icon = Icons.Filled.Delete,
                accent = KrmTheme.danger,
                enabled = !busy.value,
                onClick = { confirmDelete.value = true },
            )
        }
    }
}
