/*
 * Shows a bottom sheet that edits one file's title, caption, alternative text, description, tags
 * and position, and sends them all in a single repo.update call. Most field states are keyed on
 * file.uuid, so opening another file reseeds them from that file. Typing a new tag drives a
 * debounced effect that fills suggestions from repo.tags. The position comes either from a phone
 * fix or from a removal flag. Saving runs in the composition's scope, and busy blocks a second
 * save and the sheet's own dismiss request until it ends.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.GeoFix
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.rememberGeoFixProvider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Annotation d'un fichier : titre, légende, texte alternatif, description, étiquettes
 * (suggestions serveur) et position (la mienne, ou retirée).
 */
@Composable
fun GedAnnotateSheet(repo: GedRepository, file: GedFile, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val geo = rememberGeoFixProvider()
    // Null file values become empty strings here, and blank strings go back as null on save, so an
    // untouched empty field round-trips as null.
    val title = remember(file.uuid) { mutableStateOf(file.title.orEmpty()) }
    val caption = remember(file.uuid) { mutableStateOf(file.caption.orEmpty()) }
    val alt = remember(file.uuid) { mutableStateOf(file.altText.orEmpty()) }
    val description = remember(file.uuid) { mutableStateOf(file.description.orEmpty()) }
    // Seeded with the names of the file's existing tags; being a snapshot list, adding a tag
    // recomposes the chips and changes which hints are filtered out.
    val tags = remember(file.uuid) { mutableStateListOf<String>().apply { addAll(file.tags.orEmpty().map { it.name }) } }
    val newTag = remember { mutableStateOf("") }
    val tagHints = remember { mutableStateOf<List<String>>(emptyList()) }
    // A null fix means no new position was picked, while clearGeo records a removal request; both
    // go into the update body.
    val fix = remember(file.uuid) { mutableStateOf<GeoFix?>(null) }
    val clearGeo = remember(file.uuid) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Suggestions d'étiquettes dès 2 caractères, anti-rebond.
    LaunchedEffect(newTag.value) {
        // The effect restarts on every change of newTag and cancels the pending delay, so only
        // text left unchanged for 300 ms reaches the server; typing fa then fac quickly queries
        // only fac.
        val q = newTag.value.trim()
        // Length is checked after trimming, so " a " counts as one character and clears the hints
        // without a request.
        if (q.length < 2) { tagHints.value = emptyList(); return@LaunchedEffect }
        delay(300)
        // Any failure of the request yields no hints, and names already in tags are filtered out.
        tagHints.value = runCatching { repo.tags(q).map { it.name }.filter { it !in tags } }.getOrDefault(emptyList())
    }

    // Requests to close the sheet are ignored while a save is running.
    KrmModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SheetHeader("Annoter « ${file.displayName} »", onDismiss)
            error.value?.let { KrmErrorBanner(it) }
            KrmTextField("Titre", title.value, { title.value = it })
            KrmTextField("Légende", caption.value, { caption.value = it })
            KrmTextField("Texte alternatif", alt.value, { alt.value = it })
            KrmTextField("Description", description.value, { description.value = it }, singleLine = false, minLines = 3)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(GedAnnotateTagsContent(tags)) { Content() }
            }
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                KrmTextField("Nouvelle étiquette", newTag.value, { newTag.value = it }, Modifier.weight(1f))
                // The trimmed text is added only when it is non-empty, not already present (exact
                // match) and the list holds fewer than 20 tags; the field is cleared in every
                // case, so with 20 tags a typed tag is simply dropped.
                KrmSecondaryButton("Ajouter", onClick = {
                    val t = newTag.value.trim()
                    if (t.isNotEmpty() && t !in tags && tags.size < 20) tags.add(t)
                    newTag.value = ""
                })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                with(GedAnnotateHintsContent(tagHints, tags, newTag)) { Content() }
            }
            // Removal wins over a new fix, which wins over the file's stored label; a fix without
            // a label gives null, and the text falls back to Aucune position.
            val place = when {
                clearGeo.value -> "Position retirée"
                fix.value != null -> fix.value?.label
                else -> file.geoLabel
            }
            Text(place?.let { "📍 $it" } ?: "Aucune position", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmSecondaryButton("Ma position", onClick = {
                    scope.launch {
                        // A null fix leaves the current position unchanged and shows an error; a
                        // real fix also resets clearGeo, so it overrides an earlier removal.
                        val f = geo.fix()
                        if (f == null) error.value = "Position du téléphone indisponible." else { fix.value = f; clearGeo.value = false }
                    }
                })
                if (file.hasGeo || fix.value != null) {
                    KrmSecondaryButton("Retirer", onClick = { fix.value = null; clearGeo.value = true })
                }
            }
            KrmPrimaryButton("Enregistrer", loading = busy.value, enabled = !busy.value, onClick = {
                scope.launch {
                    busy.value = true; error.value = null
                    try {
                        val f = fix.value
                        // Blank text fields go as null, tags as a copy of the list, and lat, lng
                        // and address are null when no fix was picked; a caption of only spaces is
                        // sent as null.
                        repo.update(
                            file.uuid,
                            GedFileUpdateBody(
                                title.value.ifBlank { null }, caption.value.ifBlank { null }, alt.value.ifBlank { null },
                                description.value.ifBlank { null }, tags.toList(),
                                f?.lat, f?.lng, f?.address, clearGeo.value,
                            ),
                        )
                        // Reached only if update returns without throwing; onSaved runs before the
                        // sheet is dismissed.
                        onSaved()
                        onDismiss()
                    } catch (e: Exception) {
                        // The message comes from gedActionError, which is handed store.errorText.
                        error.value = gedActionError(e) { store.errorText(it) }
                    }
                    busy.value = false
                }
            })
        }
    }
}
