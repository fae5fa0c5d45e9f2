/*
 * Renders one inspection checkpoint field as a label followed by a control chosen by the field's
 * type string. It never keeps a saved value itself: every change goes out through callbacks, and
 * the caller passes the stored value back in. Values are strings: "1" or "0" for yes/no, the
 * option text for select, the star count for rating, and raw text otherwise, with an empty string
 * meaning cleared. Controls that save on tap are blocked while readOnly or busy. File fields show
 * thumbnails and an attach button instead.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

// Affiche un champ de point de contrôle : son libellé puis le contrôle correspondant à son type
// (étoiles, puces d'options, oui/non, pièces jointes ou saisie libre).
@Composable
internal fun DynamicField(
    field: CheckpointFieldDto,
    value: String?,
    readOnly: Boolean,
    busy: Boolean,
    photos: List<InspectionPhotoDto>,
    repo: MaintenanceRepository,
    openingMediaId: Long?,
    uploadProgress: String?,
    uploadBusy: Boolean,
    onSaveValue: (String) -> Unit,
    onAttach: () -> Unit,
    onOpenMedia: (InspectionPhotoDto) -> Unit,
    onDeleteMedia: (InspectionPhotoDto) -> Unit,
) {
    // Astérisque « requis » et unité ajoutés au texte du libellé.
    val reqStar = if (field.required == true) " *" else ""
    // A blank or null unit adds nothing. For example, a required field labelled "Pression" with
    // unit "bar" reads "Pression * (bar)".
    val unite = field.unit?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""

    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = field.displayLabel + reqStar + unite,
            style = KrmTheme.font(12.5, FontWeight.SemiBold),
            color = KrmTheme.Gray.g700,
        )

        // Any type not matched below, including "text", "number", "percentage" and "textarea",
        // falls through to the free-input branch at the end.
        when (field.type) {
            "yes_no" -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping the chip that is already selected sends "" to clear the answer, so the
                // same chip toggles on and off. A null value, or any value other than "1" or "0",
                // leaves both chips unselected.
                KrmSoftChip("Oui", value == "1", onClick = { if (!readOnly && !busy) onSaveValue(if (value == "1") "" else "1") })
                KrmSoftChip("Non", value == "0", onClick = { if (!readOnly && !busy) onSaveValue(if (value == "0") "" else "0") })
            }
            "select" -> Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Null options render an empty row. A chip is selected only when the value equals
                // its text exactly, and tapping the selected chip clears it to "".
                field.options?.forEach { opt ->
                    KrmSoftChip(opt, value == opt, onClick = { if (!readOnly && !busy) onSaveValue(if (value == opt) "" else opt) })
                }
            }
            "rating" -> {
                // Falls back to five stars when maxValue is null. A zero or negative maximum makes
                // 1..max empty, so no stars are drawn.
                val max = (field.maxValue ?: 5)
                // A missing or non-numeric value counts as zero stars.
                val cur = value?.toIntOrNull() ?: 0
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (i in 1..max) {
                        // Star i is filled when the rating reaches it. For example, with cur 3 and
                        // max 5, stars 1–3 are filled and 4–5 are outlined.
                        val active = cur >= i
                        // Tapping the star equal to the current rating clears it. For example, at
                        // rating 3, tapping star 3 sends "" and tapping star 5 sends "5".
                        Icon(
                            imageVector = if (active) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = "$i/$max",
                            tint = if (active) KrmTheme.warning else KrmTheme.Gray.g300,
                            modifier = Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .clickable(enabled = !readOnly && !busy) { onSaveValue(if (cur == i) "" else i.toString()) }
                                .padding(3.dp),
                        )
                    }
                    // The "cur/max" caption appears only once at least one star is set.
                    if (cur > 0) Text("$cur/$max", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, modifier = Modifier.padding(start = 6.dp))
                }
            }
            "file" -> {
                // Vignettes (ouverture, suppression) — suppression gardée par droits + hors lecture seule.
                if (photos.isNotEmpty()) {
                    // These composition locals are read only when there are thumbnails to show,
                    // and feed the delete-rights check below.
                    val store = com.renmefen.mobile.data.LocalAuthStore.current
                    val can = com.renmefen.mobile.ui.maintenance.LocalMaintCan.current
                    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // A thumbnail is marked selected when its id equals openingMediaId.
                        // Passing a null onDelete is how deletion is withheld.
                        photos.forEach { p ->
                            MediaThumb(
                                photo = p, repo = repo, busy = openingMediaId == p.id,
                                onDelete = if (!readOnly && MaintRights.deleteInspectionPhoto(store, can)) {
                                    { onDeleteMedia(p) }
                                } else null,
                                onClick = { onOpenMedia(p) },
                            )
                        }
                    }
                }
                // While uploadProgress is non-null, it replaces the button label. The button is
                // disabled during a save or an upload.
                if (!readOnly) {
                    KrmSecondaryButton(
                        text = uploadProgress ?: "Joindre des fichiers",
                        onClick = onAttach,
                        icon = Icons.Filled.AttachFile,
                        enabled = !busy && !uploadBusy,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            else -> {
                // Null and "" both count as an empty saved value, so a fresh empty field shows no
                // OK button. rememberSaveable is keyed on value, so the draft resets whenever the
                // saved value changes.
                val saved = value.orEmpty()
                // Brouillon local de la saisie, validé par « OK ».
                var draft by rememberSaveable(value) { mutableStateOf(value ?: "") }
                val isMulti = field.type == "textarea"
                // Number and percentage fields only switch to a decimal keyboard; the draft is
                // still sent as typed text.
                val numeric = field.type == "number" || field.type == "percentage"
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmTextField(
                        null,
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = field.unit?.takeIf { it.isNotBlank() } ?: (if (numeric) "Valeur" else "Saisir…"),
                        keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text,
                        singleLine = !isMulti,
                        minLines = if (isMulti) 2 else 1,
                        enabled = !readOnly,
                    )
                    // OK appears only while the draft differs from the saved value and the field
                    // is editable. While busy it shows its loading state instead of hiding.
                    if (!readOnly && draft != saved) {
                        KrmPrimaryButton(text = "OK", onClick = { onSaveValue(draft) }, loading = busy)
                    }
                }
            }
        }
    }
}
