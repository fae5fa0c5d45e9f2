/*
 * Renders the body of a bottom sheet that edits a maintenance contract's custom fields, drawing
 * each editable field with a control chosen by its type string. All edits go into the shared
 * `values` map keyed by field uuid, and the caller owns every state object passed in. Date fields
 * do not pick dates here: a tap stores the field uuid in `datePick` for whoever watches that
 * state. Saving compares `initial` with `values` through `MaintCustomFieldsLogic.changed`,
 * dismisses when nothing changed, and otherwise launches `saveCustomFields` in the given scope
 * with the busy, error and field-error states.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Corps du sheet de modification des champs personnalisés. */
internal class MaintCustomFieldsSheetContent(
    private val editable: List<MaintCustomFieldDto>,
    private val values: MutableState<Map<String, String>>,
    private val initial: Map<String, String>,
    private val repository: MaintenanceRepository?,
    private val contractUuid: String,
    private val store: AuthStore,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val fieldErrs: MutableState<FormFieldErrors>,
    private val editLock: EditLockController,
    private val datePick: MutableState<String?>,
    private val watched: Map<String, Any>,
    private val shown: List<String>,
    private val onSaved: (MaintContractDetailDto, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * As an operator, the instance can be called like a composable function, for example
     * `content()`.
     */
    @Composable
    operator fun invoke() {
        // IME and navigation-bar padding keep the save button above the keyboard and the system
        // bar.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Modifier les champs", Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.headingFont, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The close button is disabled while busy, so the sheet cannot be dismissed during
                // a save.
                IconButton(onDismiss, enabled = !busy.value) { Icon(Icons.Default.Close, contentDescription = null) }
            }
            // With `weight(1f, fill = false)` the field list fits its content when short, and
            // scrolls when long so the header and save button stay visible.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                EditLockBanner(editLock)
                error.value?.let { KrmErrorBanner(it) }
                // A field with a null name is labelled "Champ". A required field gets " *"
                // appended.
                editable.forEach { df ->
                    val label = (df.name ?: "Champ") + if (df.required == true) " *" else ""
                    // A field with no entry in the map is shown as an empty string.
                    val v = values.value[df.uuid] ?: ""
                    // `set` builds a new map instead of mutating the old one, so the state sees a
                    // new value and recomposes; `{"a" to "1"}` plus `("a" to "2")` gives `{"a" to
                    // "2"}`.
                    val set: (String) -> Unit = { nv -> values.value = values.value + (df.uuid to nv) }
                    // A null or unrecognised type falls back to a plain text field. Number input
                    // swaps commas for dots as typed, so "3,5" is stored as "3.5".
                    when (df.type) {
                        "number" -> KrmTextField(label, v, { set(it.replace(',', '.')) }, keyboardType = KeyboardType.Decimal)
                        "textarea" -> KrmTextField(label, v, set, singleLine = false, maxLines = 3)
                        "select" -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(label, style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // The "—" chip is selected when the value is blank and clears it.
                                // The stored `df.value` is added as an extra chip when it is
                                // non-blank and not among the options; options [A, B] with value
                                // "C" give chips —, A, B, C.
                                KrmSoftChip("—", v.isBlank(), onClick = { set("") })
                                (df.options.orEmpty() + listOfNotNull(df.value?.takeIf { it.isNotBlank() && it !in df.options.orEmpty() })).forEach { opt ->
                                    KrmSoftChip(opt, v == opt, onClick = { set(opt) })
                                }
                            }
                        }
                        "date" -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(label, style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // The chip shows `fmtDate(v)`, or the raw value when that returns
                                // null. It is selected whenever a date is set.
                                KrmSoftChip(if (v.isBlank()) "Choisir une date" else (fmtDate(v) ?: v), v.isNotBlank(), onClick = { datePick.value = df.uuid })
                                // The clear chip only appears when there is a value to clear.
                                if (v.isNotBlank()) KrmSoftChip("Effacer", false, onClick = { set("") })
                            }
                        }
                        "checkbox" -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(label, Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                            // Checkboxes are stored as "1" or "0"; any other value, including
                            // empty, shows as unchecked.
                            Switch(checked = v == "1", onCheckedChange = { set(if (it) "1" else "0") })
                        }
                        else -> KrmTextField(label, v, set)
                    }
                    // Errors are looked up under the key `MaintCustomFieldsLogic.key` derives from
                    // the uuid, with `watched` passed along.
                    FieldErrorText(fieldErrs.value.message(MaintCustomFieldsLogic.key(df.uuid), watched))
                }
            }
            // Saving requires not busy and `editLock.canSave`. With a null repository the click
            // does nothing.
            KrmPrimaryButton(
                if (busy.value) "Enregistrement…" else "Enregistrer", modifier = Modifier.padding(KrmTheme.spacing),
                loading = busy.value, enabled = !busy.value && editLock.canSave,
                onClick = {
                    val repo = repository ?: return@KrmPrimaryButton
                    val diff = MaintCustomFieldsLogic.changed(initial, values.value)
                    if (diff.isEmpty()) { onDismiss() } else {
                        // Only the changed entries are sent, and the save runs in the caller's
                        // coroutine scope.
                        scope.launch { saveCustomFields(repo, contractUuid, diff, onSaved, watched, shown, store, busy, error, fieldErrs) }
                    }
                },
            )
        }
    }
}
