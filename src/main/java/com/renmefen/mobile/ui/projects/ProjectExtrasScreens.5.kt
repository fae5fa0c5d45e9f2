package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

// Bottom sheet that books material (label, quantity, unit, reference, optional lot) onto a project.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectMaterialSheet(
    repo: ProjectRepository?,
    project: ProjectDetail,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    var label by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf("1") }
    var unit by remember { mutableStateOf("") }
    var lotId by remember { mutableStateOf<Long?>(null) }
    var pickingLot by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only lots with an id are kept, so the it.id!! in the picker below cannot throw.
    val lots = project.lots.orEmpty().filter { it.id != null }
    // skipPartiallyExpanded opens the sheet fully instead of at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismiss requests are ignored while a request is running, so the sheet stays open until it
    // finishes.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        containerColor = KrmTheme.pageBackground,
    ) {
        // imePadding keeps the fields above the keyboard while typing.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Imputer du matériel", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            error?.let { KrmErrorBanner(it) }
            KrmTextField(
                label = "Désignation",
                value = label,
                onValueChange = { label = it.take(255) },
                placeholder = "Ex. Tube cuivre Ø 16",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Quantity has no length cap, unlike the other fields, and is only checked when
                // submitting.
                KrmTextField(
                    label = "Quantité",
                    value = quantity,
                    onValueChange = { quantity = it },
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Decimal,
                )
                KrmTextField(
                    label = "Unité",
                    value = unit,
                    onValueChange = { unit = it.take(30) },
                    modifier = Modifier.weight(1f),
                    placeholder = "m, u, kg…",
                )
            }
            KrmTextField(label = "Référence", value = reference, onValueChange = { reference = it.take(100) }, placeholder = "Facultatif")
            if (lots.isNotEmpty()) {
                // When lotId matches no lot, the value is null and the row shows the "Aucun"
                // placeholder.
                KrmPickerRow(
                    label = "Lot",
                    value = lots.firstOrNull { it.id == lotId }?.label,
                    onClick = { pickingLot = true },
                    placeholder = "Aucun",
                )
            }
            val canSubmit = !busy
            // The button needs a non-blank label and quantity. A null repo makes the click do
            // nothing. An unreadable or negative quantity shows the error without launching, and
            // zero is accepted.
            KrmPrimaryButton(
                text = "Imputer",
                loading = busy,
                enabled = canSubmit && label.isNotBlank() && quantity.isNotBlank(),
                onClick = {
                    val repoLocal = repo ?: return@KrmPrimaryButton
                    val q = projParseDecimal(quantity)
                    if (q == null || q < 0.0) { error = "Quantité illisible."; return@KrmPrimaryButton }
                    scope.launch {
                        busy = true; error = null
                        // A blank unit or reference is sent as null. The label is sent exactly as
                        // typed.
                        val body = Triple(q, unit.ifBlank { null }, reference.ifBlank { null })
                        // A null user means the session was ended, so busy is cleared before
                        // returning and the button works again.
                        runCatching { repoLocal.addMaterial(project.uuid, label, body.first, body.second, lotId, body.third) }
                            .onSuccess { onSaved() }
                            .onFailure { error = store.errorText(it) }
                        // This runs after both success and failure, and onSaved() is called before
                        // it.
                        busy = false
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
        }
    }

    if (pickingLot) {
        KrmSearchPickerSheet(
            title = "Lot", items = lots.map { KrmPickerItem(it.id!!, it.label) }, selected = lotId,
            onDismiss = { pickingLot = false }, allLabel = "Aucun lot", onSelect = { lotId = it },
        )
    }
}
