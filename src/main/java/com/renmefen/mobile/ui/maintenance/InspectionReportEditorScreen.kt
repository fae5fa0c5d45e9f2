/*
 * Lets the user customize an inspection report for one schedule and save the result to the
 * backend. On entry, it loads the inspection through the repository. It copies the stored settings
 * into several state maps keyed by result id or photo id. The user edits those maps through result
 * cards, per-photo rows and a notes field. Saving first sends the result-level settings in one
 * call, then sends one call per photo, and leaves the screen only if every call succeeds.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.krmPressScale
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

/** Couleurs proposées pour les pastilles de surlignage (null = aucune couleur). */
internal val HighlightSwatches = listOf<String?>(
    null, "#f59e0b", "#dc2626", "#16a34a", "#2563eb"
)

/**
 * Each pair is a size key and its French label. The key is stored in photoSize and sent on save,
 * and the label is only shown on the chip.
 */
private val PhotoSizes = listOf("small" to "Petite", "medium" to "Moyenne", "large" to "Grande")

/**
 * Maps the four HighlightSwatches hex strings to fixed colors. Null and any other string fall back
 * to the light gray, so the "no color" slot renders as a gray dot.
 */
private fun swatchColor(hex: String?): Color = when (hex) {
    "#f59e0b" -> Color(0xFFF59E0B)
    "#dc2626" -> Color(0xFFDC2626)
    "#16a34a" -> Color(0xFF16A34A)
    "#2563eb" -> Color(0xFF2563EB)
    else -> KrmTheme.Gray.g200
}

/**
 * Personnalisation du rapport d'inspection. Configure les photos (masquer /
 * taille / rotation / couleur) et les résultats (masquer / surlignage), puis
 * enregistre côté backend.
 */
@Composable
fun InspectionReportEditorScreen(nav: NavController, scheduleUuid: String) {
    // The auth store is read from the composition and provides both the session and the error-text
    // conversion used on load and save failures.
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = auth.session
    // The repository is rebuilt only when the session changes, and it is null without a session.
    // load and save then return early without doing anything.
    val repo = remember(session) { auth.session?.let { MaintenanceRepository(it) } }

    // Only the result list is keyed on the schedule. The maps below are emptied by the loader
    // when a new response arrives.
    var results by remember(scheduleUuid) { mutableStateOf(listOf<InspectionResultDto>()) }
    // Starts true so the spinner shows until the first load attempt finishes, whether it succeeds
    // or fails.
    var loading by remember { mutableStateOf(true) }
    // Guards against a second save while one is running, and disables both bottom buttons.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Filled from the stored notes on load. A blank value is sent as null on save.
    var notes by remember { mutableStateOf("") }

    // ── État éditable ──────────────────────────────────────────────────────
    val hiddenResults = remember { mutableStateMapOf<Long, Boolean>() }
    // Values may be null when the "no color" swatch is chosen. Null entries are still sent on
    // save.
    val resultHighlights = remember { mutableStateMapOf<Long, String?>() }
    // Rotation in degrees, kept in the range 0 to 270 by the onRotate handler.
    val photoRotation = remember { mutableStateMapOf<Long, Int>() }
    val photoSize = remember { mutableStateMapOf<Long, String>() }
    val photoHighlight = remember { mutableStateMapOf<Long, String?>() }
    val photoHidden = remember { mutableStateMapOf<Long, Boolean>() }
    // Holds the id of the single result whose photo list is expanded. Opening another result
    // closes the previous one.
    var expandedPhotosOf by remember { mutableStateOf<Long?>(null) }

    // Reruns whenever the repository or the schedule changes. Each run replaces the list and
    // rebuilds every map from the new response.
    LaunchedEffect(repo, scheduleUuid) {
        // Without a session there is nothing to fetch.
        val r = repo ?: return@LaunchedEffect
        error = null
        try {
            val detail = r.inspection(scheduleUuid)
            val list = detail.results.orEmpty()
            results = list
            // The maps are cleared before refilling, so settings from a previous schedule or load
            // never leak into the new one.
            hiddenResults.clear(); resultHighlights.clear()
            photoRotation.clear(); photoSize.clear(); photoHighlight.clear(); photoHidden.clear()
            val rc = detail.reportCustomization
            notes = rc?.notes.orEmpty()
            // Only ids listed as hidden get an entry, and all other results read as visible.
            rc?.hiddenResultIds?.forEach { hiddenResults[it] = true }
            // The backend keys are strings. Keys that do not parse as Long are skipped, so "12"
            // maps to 12L and "abc" is dropped.
            rc?.resultHighlights?.forEach { (k, v) -> k.toLongOrNull()?.let { resultHighlights[it] = v } }
            // Every photo with an id gets an entry in all four photo maps. The defaults of 0,
            // "medium", null and false match the defaults used in save.
            list.forEach { res ->
                res.photos.orEmpty().forEach { p ->
                    val id = p.id ?: return@forEach
                    photoRotation[id] = p.reportRotation ?: 0
                    photoSize[id] = p.reportSize ?: "medium"
                    photoHighlight[id] = p.reportHighlightColor
                    photoHidden[id] = p.reportHidden ?: false
                }
            }
        } catch (e: Exception) {
            // On failure, the previous results and maps stay as they were, and the error card is
            // shown above them.
            error = auth.errorText(e)
        }
        loading = false
    }

    // Nested function so it can capture the screen's state and the coroutine scope remembered with
    // the composition.
    fun save() {
        val r = repo ?: return
        // Set synchronously before launching, so a double tap cannot start two saves.
        if (saving) return
        saving = true
        // The calls run one after another in the coroutine. If any call throws, the rest are
        // skipped and calls already completed are not undone.
        scope.launch {
            try {
                // 1) résultats masqués, notes et surlignages
                r.updateReportCustomization(
                    scheduleUuid = scheduleUuid,
                    hiddenResultIds = hiddenResults.filterValues { it }.keys.toList(),
                    notes = notes.takeIf { it.isNotBlank() },
                    resultHighlights = resultHighlights.mapKeys { it.key.toString() },
                )
                // 2) photos → un appel par photo
                results.forEach { res ->
                    res.photos.orEmpty().forEach { p ->
                        val id = p.id ?: return@forEach
                        // Photos without an id are skipped, the same as on load. Missing map
                        // entries fall back to the load defaults.
                        r.updatePhotoReportSettings(
                            photoId = id,
                            rotation = photoRotation[id] ?: 0,
                            size = photoSize[id] ?: "medium",
                            highlightColor = photoHighlight[id],
                            hidden = photoHidden[id] ?: false,
                        )
                    }
                }
                // Leaving the screen happens only after the customization call and all photo calls
                // have returned.
                nav.popBackStack()
            } catch (e: Exception) {
                // The screen stays open with the error shown, so the user can retry.
                error = auth.errorText(e)
            }
            // Reset on both success and failure, which re-enables the buttons.
            saving = false
        }
    }

    // The back arrow leaves without saving, so any edits in the maps are lost.
    KrmScaffold("Personnaliser le rapport", onBack = { nav.popBackStack() }) {
        // Nothing else is composed while loading, including the action bar.
        if (loading) { KrmLoading(); return@KrmScaffold }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = WindowInsets.navigationBars.asPaddingValues()
                .let { PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = it.calculateBottomPadding() + 100.dp) },
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The error card's action leaves the screen.
            error?.let { item { KrmErrorState(it) { nav.popBackStack() } } }

            item {
                Text(
                    "Sélectionnez les éléments à masquer et les résultats à mettre en évidence. Les réglages photo (rotation, taille, couleur) sont propagés directement dans le PDF.",
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.font(12),
                )
            }

            // The empty state sits between the intro text and the notes field. The Save button is
            // also disabled while the list is empty.
            if (results.isEmpty()) {
                item {
                    KrmEmptyState(
                        Icons.Outlined.Inbox,
                        "Aucun résultat à mettre en forme. Renseignez d'abord l'inspection.",
                    )
                }
            }

            // Items are keyed by result id, and the object's hash is used when the id is null.
            // Such results then render nothing, because the line below returns early.
            items(results, key = { it.id ?: it.hashCode().toLong() }) { r ->
                val rid = r.id ?: return@items
                // A missing entry counts as visible.
                val hidden = hiddenResults[rid] == true
                val highlight = resultHighlights[rid]
                KrmCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The title is used as is, with no null fallback.
                                r.title.let {
                                    Text(
                                        it,
                                        color = KrmTheme.Gray.g900,
                                        style = KrmTheme.font(14, FontWeight.SemiBold),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                Spacer(Modifier.height(2.dp))
                                // Text value is preferred, and otherwise the numeric value is
                                // shown, with an empty string when both are null.
                                Text(
                                    (r.textValue ?: r.numericValue.orEmpty()),
                                    color = KrmTheme.Gray.g600,
                                    style = KrmTheme.font(12),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // Toggle "masqué" — contrôle ON/OFF explicite
                            KrmSoftChip(
                                label = if (hidden) "Masqué" else "Visible",
                                selected = !hidden,
                                leadingIcon = if (hidden) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                onClick = { hiddenResults[rid] = !hidden },
                            )
                        }
                        // Swatches are hidden for a hidden result, but its stored highlight stays
                        // in the map and is still sent on save.
                        if (!hidden) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("Surlignage", color = KrmTheme.Gray.g700, style = KrmTheme.font(12, FontWeight.Medium))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    HighlightSwatches.forEach { hex ->
                                        HighlightDot(hex = hex, selected = highlight == hex) {
                                            // Choosing the null swatch stores an explicit null
                                            // rather than removing the entry.
                                            resultHighlights[rid] = hex
                                        }
                                    }
                                }
                            }
                        }

                        // ── Photos (déroulable) ──────
                        val photos = r.photos.orEmpty()
                        if (photos.isNotEmpty()) {
                            // Derived from the single expanded id, so at most one card shows its
                            // photo editors.
                            val isOpen = expandedPhotosOf == rid
                            // Counts photos marked hidden. A photo with no id is looked up under
                            // 0L.
                            val photoHiddenCount = photos.count { photoHidden[it.id ?: 0L] == true }
                            Row(
                                modifier = Modifier.fillMaxWidth().krmPressScale { expandedPhotosOf = if (isOpen) null else rid },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The counter suffix is added only when at least one photo is
                                // hidden, for example "Personnaliser les photos (3) · 1
                                // masquée(s)".
                                Text(
                                    "${if (isOpen) "Masquer" else "Personnaliser"} les photos (${photos.size})" +
                                        if (photoHiddenCount > 0) " · $photoHiddenCount masquée(s)" else "",
                                    color = KrmTheme.Gray.g700,
                                    style = KrmTheme.font(12, FontWeight.SemiBold),
                                    modifier = Modifier.weight(1f),
                                )
                                Icon(
                                    if (isOpen) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                                    contentDescription = null, tint = KrmTheme.Gray.g500,
                                )
                            }
                            if (isOpen) {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Photos without an id get no editor row, because they cannot
                                    // be saved.
                                    photos.forEach { p ->
                                        val pid = p.id ?: return@forEach
                                        PhotoEditorRow(
                                            caption = p.caption,
                                            rotation = photoRotation[pid] ?: 0,
                                            size = photoSize[pid] ?: "medium",
                                            highlight = photoHighlight[pid],
                                            photoHidden = photoHidden[pid] == true,
                                            onRotate = { delta ->
                                                val cur = photoRotation[pid] ?: 0
                                                photoRotation[pid] = ((cur + delta) + 360) % 360
                                            },
                                            onSize = { photoSize[pid] = it },
                                            onHighlight = { photoHighlight[pid] = it },
                                            onToggleHidden = {
                                                photoHidden[pid] = !(photoHidden[pid] ?: false)
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            item {
                Text("Commentaire global (optionnel)", color = KrmTheme.Gray.g700, style = KrmTheme.font(12, FontWeight.Medium))
                Spacer(Modifier.height(6.dp))
                // Edits only update local state. Nothing is sent until Save.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    placeholder = { Text("Synthèse pour le rapport…", color = KrmTheme.Gray.g400) },
                    minLines = 2,
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Barre d'action basse
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Full-size box aligned to the bottom, so the bar overlays the list. The list's extra
            // bottom padding keeps the content reachable behind it.
            Column(modifier = Modifier.fillMaxWidth()) {
            HorizontalDivider(color = KrmTheme.border)
            Row(
                modifier = Modifier.fillMaxWidth().background(KrmTheme.cardBackground).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cancel leaves without saving, and is disabled during a save so the save's own
                // exit is the only one.
                KrmSecondaryButton(text = "Annuler", onClick = { nav.popBackStack() }, modifier = Modifier.weight(1f), enabled = !saving)
                // Shows its loading state while saving. It is also disabled when there are no
                // results to customize.
                KrmPrimaryButton(
                    text = "Enregistrer",
                    onClick = { save() },
                    loading = saving,
                    enabled = !saving && results.isNotEmpty(),
                    modifier = Modifier.weight(1.5f),
                )
            }
            }
        }
    }
}

@Composable
internal fun HighlightDot(hex: String?, selected: Boolean, onClick: () -> Unit) {
    // One round swatch. Selection is shown by a thicker primary-colored border, and a tap reports
    // back through onClick only.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(swatchColor(hex))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) krmPrimary else KrmTheme.border,
                CircleShape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The null slot always shows the crossed-eye icon, whether it is selected or not. Colored
        // slots show a white check only when selected.
        if (hex == null) {
            // Slot "aucun surlignage" : icône neutre
            Icon(
                Icons.Filled.VisibilityOff,
                contentDescription = "Aucune couleur",
                modifier = Modifier.size(14.dp),
                tint = KrmTheme.Gray.g400,
            )
        } else if (selected) {
            Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color.White)
        }
    }
}

/**
 * Stateless editor for one photo. Every value comes from the caller's maps, and every change goes
 * back through the callbacks, so the caller owns the state.
 */
@Composable
internal fun PhotoEditorRow(
    caption: String?,
    rotation: Int,
    size: String,
    highlight: String?,
    photoHidden: Boolean,
    onRotate: (Int) -> Unit,
    onSize: (String) -> Unit,
    onHighlight: (String?) -> Unit,
    onToggleHidden: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(KrmTheme.radiusControl))
            .background(KrmTheme.Gray.g50)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null or blank caption falls back to "Photo".
            Text(
                caption?.takeIf { it.isNotBlank() } ?: "Photo",
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(13, FontWeight.Medium),
                modifier = Modifier.weight(1f),
            )
            // Each rotate icon reports a ±90 step. The caller normalizes the result to 0 to 270.
            Icon(
                Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "Rotation gauche",
                tint = KrmTheme.Gray.g600,
                modifier = Modifier.size(22.dp).clickable { onRotate(-90) },
            )
            Spacer(Modifier.size(12.dp))
            Icon(
                Icons.AutoMirrored.Filled.RotateRight, contentDescription = "Rotation droite",
                tint = KrmTheme.Gray.g600,
                modifier = Modifier.size(22.dp).clickable { onRotate(90) },
            )
            Spacer(Modifier.size(12.dp))
            // The delete icon toggles the hidden flag rather than removing the photo. It turns to
            // the danger color while the photo is hidden.
            Icon(
                Icons.Filled.Delete,
                contentDescription = if (photoHidden) "Réafficher" else "Masquer",
                tint = if (photoHidden) KrmTheme.danger else KrmTheme.Gray.g600,
                modifier = Modifier.size(20.dp).clickable { onToggleHidden() },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Exactly one chip is selected when the size is a known key. An unknown size string
            // selects none.
            PhotoSizes.forEach { (key, label) ->
                KrmSoftChip(label = label, selected = size == key, onClick = { onSize(key) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The same five swatches as the result cards, including the null "no color" option.
            HighlightSwatches.forEach { hex ->
                HighlightDot(hex = hex, selected = highlight == hex) { onHighlight(hex) }
            }
        }
        // A text hint repeats the hidden state, because the delete icon alone changes only its
        // color.
        if (photoHidden) {
            Text(
                "Masquée dans le rapport",
                color = KrmTheme.danger,
                style = KrmTheme.captionFont,
            )
        }
    }
}
