/*
 * Renders the body of one inspection result card, with every value and action passed in as
 * parameters, so the caller owns the edit state and all saving. The header shows the title,
 * element and checkpoint meta, plus either a spinner while saving or a status badge. Status chips
 * call save with a status, and the Save button calls save(null). The point's type picks the input
 * shown. Dynamic fields and loose photos are split by fieldName, and uploadingField decides
 * whether upload progress appears inside a field or below the attachment buttons.
 */
package com.renmefen.mobile.ui.maintenance

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

// Contenu de la carte d'un résultat : en-tête, statut, saisie selon le type du point,
// champs dynamiques, observations et pièces jointes.
@Composable
internal fun ColumnScope.ResultCardContent(
    measurementOnly: Boolean,
    type: String, cp: CheckpointDto?, readOnly: Boolean, result: InspectionResultDto, dirty: Boolean, saving: Boolean,
    save: (String?) -> Unit,
    numeric: String, onNumeric: (String) -> Unit,
    textVal: String, onText: (String) -> Unit,
    yesNo: Boolean?, onYesNo: (Boolean?) -> Unit,
    rating: Int?, onRating: (Int?) -> Unit,
    obs: String, onObs: (String) -> Unit,
    corrective: String, onCorrective: (String) -> Unit,
    dynFields: List<CheckpointFieldDto>,
    saveField: (String, String?) -> Unit,
    attachToField: (String) -> Unit,
    uploading: Boolean, uploadingField: String?, uploadProgress: String?,
    launchCamera: () -> Unit,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    setShowVideoSource: (Boolean) -> Unit,
    repo: MaintenanceRepository,
    openMedia: (InspectionPhotoDto) -> Unit,
    deleteMedia: (InspectionPhotoDto) -> Unit,
    openingMediaId: Long?,
    statusTint: Color, primary: Color,
) {
    // En-tête : point coloré + titre + statut
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The row aligns its children to the top, but the status dot centers itself vertically and
        // takes its colour from the caller's statusTint.
        Box(modifier = Modifier.align(Alignment.CenterVertically).size(10.dp).clip(CircleShape).background(statusTint))
        // Weight 1 gives the text column all the remaining width, which keeps the spinner or badge
        // pinned at the end of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(result.title, color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
            // The element line needs both a non-blank name and a non-null checkpoint, so a named
            // element stays hidden when cp is null.
            result.element?.name?.takeIf { it.isNotBlank() && cp != null }?.let { en ->
                Text("Élément : $en", color = KrmTheme.Gray.g600, overflow = TextOverflow.Ellipsis, maxLines = 1, style = KrmTheme.captionFont)
            }
            // Blank meta is skipped, so no empty caption line takes up space.
            cp?.meta?.takeIf { it.isNotBlank() }?.let { meta ->
                Text(meta, color = KrmTheme.Gray.g500, overflow = TextOverflow.Ellipsis, maxLines = 2, style = KrmTheme.captionFont)
            }
        }
        // While saving, the spinner replaces the badge. A null status is shown as the "pending"
        // badge.
        if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
        else KrmBadge(result.status ?: "pending", domain = "inspection_result_status")
    }

    // Statut du résultat — choix segmenté
    if (!measurementOnly) {
        // Each chip gets weight 1, so every option takes an equal share of the width.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each STATUS_OPTIONS entry destructures into a status value and its display label.
            STATUS_OPTIONS.forEach { (s, label) ->
                val sel = result.status == s
                // Selection is read from result.status and not from local state, so the highlight
                // only moves when the caller passes an updated result.
                FieldChoiceChip(label = label, selected = sel, modifier = Modifier.weight(1f), onClick = {
                    if (!readOnly && !saving) {
                        // Tapping the selected status sends "pending" instead, for example
                        // "non_conform" tapped twice clears it. Taps are ignored while readOnly or
                        // while a save is running.
                        save(if (result.status == s) "pending" else s)
                    }
                })
            }
        }
    }

    // Champ adapté au type du point
    when (type) {
        "value" -> {
            // A blank unit counts as missing, so the label never ends with empty parentheses.
            val unit = cp?.unit?.takeIf { it.isNotBlank() }
            // With unit "mm" the label reads "Valeur mesurée (mm)", and without a unit it is just
            // "Valeur mesurée".
            val label = "Valeur mesurée" + (unit?.let { " ($it)" } ?: "")
            // The placeholder lists whichever bounds exist, joined by " · ". With no min and no
            // max it is an empty string.
            val bornes = listOfNotNull(cp?.minValue?.let { "min ${fmtNum(it)}" }, cp?.maxValue?.let { "max ${fmtNum(it)}" }).joinToString(" · ")
            // The string interpolation of label adds nothing, and the decimal keyboard only limits
            // input, so the text can still fail to parse.
            KrmTextField("$label", numeric, onNumeric, modifier = Modifier.padding(top = 10.dp), placeholder = bornes, keyboardType = KeyboardType.Decimal, enabled = !readOnly)
            // The comma is swapped for a dot so "12,5" parses as 12.5. Empty or unparseable input
            // gives null, and then no warning is shown.
            val v = numeric.replace(',', '.').toDoubleOrNull()
            // The bounds are inclusive: with min 10 and max 20, 9.9 and 20.1 warn but 10 and 20 do
            // not. The non-null assertions rest on the null checks just before them.
            if (v != null && ((cp?.minValue != null && v < cp.minValue!!) || (cp?.maxValue != null && v > cp.maxValue!!))) {
                // The warning shows the checkpoint's meta text in parentheses.
                Text("Hors tolérance (${cp?.meta})", modifier = Modifier.padding(top = 4.dp), color = KrmTheme.danger, style = KrmTheme.captionFont)
            }
        }
        "yes_no" -> {
            // The yes/no answer keeps three states: null (unanswered), true or false.
            Text("Réponse", modifier = Modifier.padding(top = 10.dp, bottom = 6.dp), color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Tapping the selected answer again sends null, which clears it. Unlike the status
                // chips, these taps are not blocked while saving.
                FieldChoiceChip(label = "Oui", selected = yesNo == true, modifier = Modifier.weight(1f), onClick = { if (!readOnly) onYesNo(if (yesNo == true) null else true) })
                FieldChoiceChip(label = "Non", selected = yesNo == false, modifier = Modifier.weight(1f), onClick = { if (!readOnly) onYesNo(if (yesNo == false) null else false) })
            }
        }
        "rating" -> {
            // Five clickable stars, where tapping the current rating again clears it to null.
            Text("Note", modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                (1..5).forEach { i ->
                    val filled = (rating ?: 0) >= i
                    // A star is filled when its index is at most the rating. Rating 3 fills stars
                    // 1 to 3 and outlines 4 and 5, and a null rating counts as 0, so all five are
                    // outlined.
                    val icon: ImageVector = if (filled) Icons.Filled.Star else Icons.Filled.StarBorder
                    val tint = if (filled) KrmTheme.warning else KrmTheme.Gray.g300
                    Icon(imageVector = icon, contentDescription = "$i/5",
                        modifier = Modifier.size(30.dp).clip(CircleShape).clickable(enabled = !readOnly) { onRating(if (rating == i) null else i) }.padding(3.dp),
                        tint = tint)
                }
                // The numeric "n/5" text appears only once a rating is set.
                rating?.let { Text("$it/5", modifier = Modifier.padding(start = 6.dp), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
            }
        }
        "text" -> KrmTextField("Relevé", textVal, onText, modifier = Modifier.padding(top = 10.dp), placeholder = "Texte libre…", singleLine = false, minLines = 2, enabled = !readOnly)
        else -> {}
    }

    // ── Champs dynamiques propres au point (plusieurs photos / champ) ──
    dynFields.forEach { field ->
        DynamicField(
            field = field,
            value = result.fieldValues?.get(field.name),
            readOnly = readOnly,
            busy = saving,
            photos = (result.photos ?: emptyList()).filter { it.fieldName == field.name },
            repo = repo,
            openingMediaId = openingMediaId,
            uploadProgress = if (uploading && uploadingField == field.name) uploadProgress ?: "Envoi…" else null,
            uploadBusy = uploading,
            onSaveValue = { v -> saveField(field.name, v) },
            onAttach = { attachToField(field.name) },
            onOpenMedia = { m -> openMedia(m) },
            onDeleteMedia = { m -> deleteMedia(m) },
        )
    }

    // Observations (résultat du contrôle)
    KrmTextField("Observations", obs, onObs, modifier = Modifier.padding(top = 10.dp), placeholder = "Remarques, constat…", singleLine = false, minLines = 2, enabled = !readOnly)
    // The field appears only when the result's status is "non_conform". The caller keeps the
    // corrective text even while the field is hidden.
    if (result.status == "non_conform") {
        KrmTextField("Actions correctives", corrective, onCorrective, modifier = Modifier.padding(top = 10.dp), placeholder = "Mesures à prendre…", singleLine = false, minLines = 2, enabled = !readOnly)
    }

    // Photos déjà jointes au résultat, sans champ associé, dans un Row défilant
    val photos = (result.photos ?: emptyList()).filter { it.fieldName == null }
    // Only photos with no fieldName go here. Field-bound photos were already handed to their
    // DynamicField above, so each photo shows in exactly one place.
    if (photos.isNotEmpty()) {
        // rememberScrollState keeps the scroll offset across recompositions while the card stays
        // on screen.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A thumbnail is marked busy when its id matches openingMediaId, the media the caller
            // is currently opening.
            photos.forEach { p ->
                val busy = openingMediaId == p.id
                // Suppression seulement hors lecture seule et si les droits l'autorisent
                MediaThumb(p, repo, busy, onDelete = if (readOnly || !MaintRights.deleteInspectionPhoto(LocalAuthStore.current, LocalMaintCan.current)) null else ({
                    // A null onDelete gives a thumbnail with no delete action. The lambda is
                    // passed only when not read-only and the rights check passes.
                    deleteMedia(p)
                })) {
                    // The trailing lambda is the tap action that opens the media.
                    openMedia(p)
                }
            }
        }
    }

    // In read-only mode the Save button, the attachment buttons, the general upload progress and
    // the photo hint are all hidden.
    if (!readOnly) {
        // Enregistre la saisie en cours.
        if (dirty) {
            // The button shows only when the caller reports unsaved edits. It passes null instead
            // of a status, unlike the status chips.
            KrmPrimaryButton("Enregistrer", modifier = Modifier.padding(top = 10.dp), loading = saving, onClick = {
                save(null)
            })
        }

        // Pièce jointe : caméra, galerie (photos) ou vidéo.
        val uploadLabel = if (uploading) "Envoi…" else "Photo"
        // The three buttons share the row's width equally through weight 1 each.
        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The uploading flag covers field uploads too, so every button is disabled during any
            // upload. The camera button takes the primary accent when the point's type is "photo".
            KrmSecondaryButton(uploadLabel, modifier = Modifier.weight(1f), icon = Icons.Filled.CameraAlt, enabled = !uploading, accent = if (type == "photo") primary else KrmTheme.Gray.g700, compact = true, onClick = launchCamera)
            // The picker is limited to images. Its List<Uri> result type lets it return several
            // images at once.
            KrmSecondaryButton("Galerie", modifier = Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, enabled = !uploading, compact = true, onClick = {
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
            // The video button does not start a capture. It only raises the caller's flag to show
            // a source choice.
            KrmSecondaryButton("Vidéo", modifier = Modifier.weight(1f), icon = Icons.Filled.Videocam, enabled = !uploading, compact = true, onClick = { setShowVideoSource(true) })
        }
        // This progress row is only for uploads not tied to a field. A field upload shows its
        // progress inside its DynamicField instead, and both fall back to "Envoi…" when
        // uploadProgress is null.
        if (uploading && uploadingField == null) {
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
                Text(uploadProgress ?: "Envoi…", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
        }
        // This is only a hint: nothing here stops saving without a photo.
        if (type == "photo") {
            Text("Ce point attend une photo justificative.", modifier = Modifier.padding(top = 6.dp), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
    }

    // The ISO timestamp is preferred, with inspectedAt as the fallback. If fmtDateTime yields
    // null, the date line is left out.
    fmtDateTime(result.inspectedAtIso ?: result.inspectedAt)?.let {
        Text("Saisi le $it", modifier = Modifier.padding(top = 8.dp), color = KrmTheme.Gray.textMuted, style = KrmTheme.font(11))
    }
}
