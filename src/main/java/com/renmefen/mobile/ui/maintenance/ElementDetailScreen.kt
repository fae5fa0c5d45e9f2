/*
 * Shows one maintenance element's sheet and lets the user edit its attributes and add photos. The
 * main composable keeps all screen state in remembered holders: load fills detail, error and
 * loading; saveAttrs sends the drafted edits; upload converts picked bytes and hands them to
 * OfflineOutbox, which either sends them now or queues them for later. Write permission comes from
 * MaintRights combined with a local editDenied flag, which is set when the server forbids a write.
 * The same body and header actions go either into a full scaffold or into a side panel. The helper
 * rows do not write anything themselves: picked image bytes and chosen attribute values are passed
 * back through callbacks.
 */
package com.renmefen.mobile.ui.maintenance

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.ged.jpegForUpload
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.renmefen.mobile.ui.theme.krmPrimary

/** Fiche d'un élément de maintenance : attributs, photos et édition des attributs.
 *  Avec `onClose` non nul, la fiche s'affiche en panneau avec son propre en-tête. */
@Composable
fun ElementDetailScreen(nav: NavController, uuid: String, onClose: (() -> Unit)? = null) {
    val store = LocalAuthStore.current
    // The repository is rebuilt whenever the session changes and is null without a session; load,
    // saveAttrs and upload all return at once when it is null.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    val detail = remember { mutableStateOf<MaintElementDetailDto?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the code of the attribute whose photo is uploading. Only one code is tracked, so a
    // second upload overwrites it, and whichever upload finishes first clears it to null.
    val uploadingCode = remember { mutableStateOf<String?>(null) }
    val appContext = LocalContext.current
    val editing = remember { mutableStateOf(false) }
    // Draft values keyed by attribute code, written by AttrBlock while editing. The map is cleared
    // on cancel, when editing starts and after a successful save, but it is kept after a failed
    // save.
    val edits = remember { mutableStateMapOf<String, String>() }
    val savingAttrs = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    /** Charge la fiche ; en cas d'échec, le message d'erreur remplace le contenu. */
    suspend fun load() {
        // The old error is cleared before fetching so a successful retry shows content again. On
        // failure detail keeps its previous value, but bodyContent tests error before detail, so
        // the message wins. Loading is turned off in both outcomes.
        val r = repo ?: return
        error.value = null
        try {
            detail.value = r.element(uuid)
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        loading.value = false
    }

    /** Passe à vrai quand l'API refuse une écriture : édition et photos sont alors retirées. */
    val editDenied = remember { mutableStateOf(false) }
    // detail.value?.can is null until the sheet loads, and MaintRights decides from the store
    // alone in that case. Once editDenied is set, both rights stay false for the life of this
    // composition.
    val canEdit = MaintRights.editAttributes(store, detail.value?.can) && !editDenied.value
    val canPhoto = MaintRights.attributePhoto(store, detail.value?.can) && !editDenied.value
    // Recharge la fiche à chaque changement de dépôt ou d'élément
    LaunchedEffect(repo, uuid) { load() }

    /** Vide le brouillon d'édition et recharge la fiche sans cache. */
    fun seedEdits() { edits.clear(); scope.launch(ApiCacheBypass) { load() } }

    // The edits map is copied with toMap before launching, so typing during the request cannot
    // change what is sent. With no changes, the sheet is only reloaded. Otherwise the DTO returned
    // by the update replaces detail directly, with no extra fetch.
    fun saveAttrs() {
        val r = repo ?: return
        val changes = attrChanges(detail.value?.attributeGroups, edits.toMap())
        scope.launch(ApiCacheBypass) {
            savingAttrs.value = true
            try {
                if (changes.isEmpty()) load()
                else { detail.value = r.updateElementAttributes(uuid, changes); error.value = null }
                // Drafts are dropped and edit mode ends only if the load or update did not throw.
                // A failure leaves both in place so the user can retry.
                edits.clear(); editing.value = false
            } catch (e: Exception) {
                // A forbidden response leaves edit mode but keeps the drafts, and sets editDenied
                // so the edit and photo controls disappear.
                if (e.isMaintForbidden()) {
                    editDenied.value = true
                    editing.value = false
                    error.value = "Votre compte ne permet pas de modifier les attributs de cet élément."
                } else error.value = store.errorText(e)
            }
            // Reset after both the success path and the catch so the save button is enabled again.
            savingAttrs.value = false
        }
    }

    // Does nothing, without any message, if there is no repo, no bytes, empty bytes (for example a
    // picker read that failed) or no session. The bytes pass through jpegForUpload first. The
    // outbox label is "Photo d'élément" followed by the element name when it is not blank, e.g.
    // "Photo d'élément Pompe 3".
    fun upload(code: String, bytes: ByteArray?) {
        val r = repo ?: return
        if (bytes == null || bytes.isEmpty()) return
        val s = store.session ?: return
        scope.launch {
            uploadingCode.value = code
            try {
                val payload = jpegForUpload(bytes)
                val element = detail.value?.name?.takeIf { it.isNotBlank() }
                val label = listOfNotNull("Photo d'élément", element).joinToString(" ")
                // Sans réseau, le média est mis en file (null) et partira plus tard.
                val sent = OfflineOutbox.uploadOrQueue(
                    s, "element_attribute_photo", label,
                    r.attributePhotoPath(uuid), "file", "photo.jpg", "image/jpeg",
                    mapOf("code" to code),
                    OfflineOutbox.OutboxSource.Bytes(payload),
                ) { r.uploadAttributePhoto(uuid, code, payload) }
                // A null result means the media was queued rather than sent. A non-null result is
                // used only as a signal to refetch the element so the new photo appears.
                if (sent == null) {
                    Toast.makeText(appContext,
                        "Pas de réseau : média enregistré (chiffré) sur l'appareil. " +
                        "Il partira tout seul au retour du réseau.", Toast.LENGTH_LONG).show()
                } else {
                    detail.value = r.element(uuid)
                }
            } catch (e: Exception) {
                // Écriture refusée : la photo n'est plus proposée.
                if (e.isMaintForbidden()) {
                    editDenied.value = true
                    error.value = "Votre compte ne permet pas d'ajouter une photo à cet élément."
                } else error.value = store.errorText(e)
            }
            // Cleared whatever the outcome, which hides this row's spinner and enables its buttons
            // again.
            uploadingCode.value = null
        }
    }

    // Written as a lambda that takes a Modifier so the scaffold can pass its padding and the panel
    // can pass a weight. Loading is checked first, then error, then a null detail.
    val bodyContent: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val d = detail.value
            when {
                loading.value -> CircularProgressIndicator()
                error.value != null -> Text(error.value!!, color = KrmTheme.Gray.g500)
                d == null -> Text("Élément introuvable.", color = KrmTheme.Gray.g500)
                else -> {
                    ElementHeaderBlock(d)
                    // With no attribute groups, a single empty block titled "Caractéristiques" is
                    // still shown so the photo and edit controls have a place.
                    if (d.attributeGroups.isNullOrEmpty()) {
                        AttrBlock("Caractéristiques", d.name, emptyList(), Modifier.fillMaxWidth(), canPhoto, onUpload = ::upload, uploadingCode = uploadingCode.value, editing = editing.value, edits = edits)
                    } else {
                        // Status groups become separate cards. The rest are split again: the
                        // primary groups share one block, titled with the first primary group's
                        // name, and each other group gets its own block.
                        val (statusGroups, shownGroups) = elementSplitStatuses(d.attributeGroups)
                        statusGroups.forEach { status ->
                            StatusCard(status, Modifier.fillMaxWidth())
                        }
                        val (primaryGroups, groups) = elementSplitPrimary(shownGroups)
                        AttrBlock(primaryGroups.firstOrNull()?.name ?: "Caractéristiques", d.name, primaryGroups, Modifier.fillMaxWidth(), canPhoto, onUpload = ::upload, uploadingCode = uploadingCode.value, editing = editing.value, edits = edits)
                        // Hors édition, les photos restent visibles dans une galerie dédiée.
                        if (!editing.value) {
                            // The gallery uses only the primary groups, after promotePhotoGroups.
                            ElementPhotoGallery(promotePhotoGroups(primaryGroups), Modifier.fillMaxWidth())
                        }
                        groups.forEach { group ->
                            AttrBlock(group.name, d.name, listOf(group), Modifier.fillMaxWidth(), canPhoto, onUpload = ::upload, uploadingCode = uploadingCode.value, editing = editing.value, edits = edits)
                        }
                    }
                    // Tickets are listed only when a repository exists.
                    repo?.let { ElementTicketsSection(store, it, uuid) }
                }
            }
        }
    }

    // Used in both layouts. Edit first clears the drafts and starts a reload, then turns on edit
    // mode at once, while the reload is still running. Check saves. Close leaves edit mode and
    // throws away the drafts without sending them. Check and Close are disabled while a save is
    // running.
    val headerActions: @Composable () -> Unit = {
        if (!editing.value) {
            IconButton(onClick = { if (canEdit) { seedEdits(); editing.value = true } }, enabled = canEdit) {
                Icon(Icons.Filled.Edit, contentDescription = "Éditer les attributs")
            }
        } else {
            IconButton(onClick = ::saveAttrs, enabled = !savingAttrs.value) {
                if (savingAttrs.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Icon(Icons.Filled.Check, contentDescription = "Enregistrer")
            }
            IconButton(onClick = { editing.value = false; edits.clear() }, enabled = !savingAttrs.value) {
                Icon(Icons.Filled.Close, contentDescription = "Annuler")
            }
        }
    }

    // Without onClose the screen is a full page whose back action pops the navigation stack. With
    // onClose it is drawn as a panel.
    if (onClose == null) {
        KrmScaffold(
            title = detail.value?.name ?: "Élément",
            onBack = { nav.popBackStack() },
            actions = { headerActions() },
        ) { pad -> bodyContent(Modifier.fillMaxWidth().padding(pad)) }
    } else {
        // Mode panneau : en-tête propre (titre, actions, fermeture) au lieu de l'échafaudage.
        Column(Modifier.fillMaxSize().background(KrmTheme.pageBackground)) {
            ElementPanelHeader(detail.value?.name ?: "Élément", onClose, headerActions)
            // weight(1f) gives the body the height left below the header. The body scrolls on its
            // own.
            bodyContent(Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** En-tête du mode panneau : titre, actions et bouton de fermeture. */
@Composable
private fun ElementPanelHeader(title: String, onClose: () -> Unit, actions: @Composable () -> Unit) {
    Column(Modifier.background(KrmTheme.cardBackground)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The title takes the width left after the actions and the close button, and is cut to
            // one line with an ellipsis.
            Text(title, Modifier.weight(1f), color = KrmTheme.Gray.g900,
                style = KrmTheme.headingFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
            actions()
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
        }
        KrmDivider()
    }
}

/** Une ligne d'attribut image : aperçu + actions Photo (caméra) / galerie.
 *  Le même contrôle ajoute une image ou remplace l'existante.
 *  `canUpload=false` masque les actions. */
@Composable
internal fun ImageAttrRow(
    attr: ElementAttrDto, repo: MaintenanceRepository?, uploading: Boolean,
    canUpload: Boolean = true, onBytes: (ByteArray?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on attr.value, so a new value resets the preview to null until the effect below
    // fetches the new image again.
    val preview = remember(attr.value) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(attr.imageUrl, repo) {
        val url = attr.imageUrl
        val r = repo
        // A failed fetch or bytes that cannot be decoded give null, so no image is shown rather
        // than an error. Network access and decoding run on the IO dispatcher.
        if (url != null && r != null) preview.value = withContext(Dispatchers.IO) {
            runCatching { r.fetchBytes(url) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    // A cancelled pick (null uri) does nothing. A failed read passes null to onBytes, and upload
    // ignores null.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            onBytes(withContext(Dispatchers.IO) {
                runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            })
        }
    }
    // Kept in saveable state so the target file is still known if the activity is recreated while
    // the camera app is open.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    // The file is read only when TakePicture reports success and the target file is still known.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        if (ok && f != null) scope.launch {
            onBytes(withContext(Dispatchers.IO) { runCatching { f.readBytes() }.getOrNull() })
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(attr.name ?: attr.code, Modifier.weight(1f), color = KrmTheme.Gray.g800, style = KrmTheme.font(13, FontWeight.SemiBold))
            if (uploading) CircularProgressIndicator(Modifier.heightIn(max = 18.dp), strokeWidth = 2.dp)
        }
        preview.value?.let { bmp ->
            Image(
                bitmap = bmp, contentDescription = attr.name,
                modifier = Modifier.fillMaxWidth().heightIn(max = 170.dp).clip(RoundedCornerShape(8.dp)).background(KrmTheme.Gray.g100),
                contentScale = ContentScale.Fit,
            )
        }
        if (canUpload) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each tap creates a new file in cacheDir/camera, named with System.nanoTime, and
            // shares it through FileProvider with Brand.FILE_AUTHORITY. These files are not
            // deleted here. The label reads " Photo" when there is no image yet and " Remplacer"
            // when one exists.
            OutlinedButton(
                onClick = {
                    val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
                    val f = File(dir, "attr-${System.nanoTime()}.jpg"); cameraFile.value = f
                    cameraLauncher.launch(FileProvider.getUriForFile(ctx, Brand.FILE_AUTHORITY, f))
                },
                enabled = !uploading,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Icon(Icons.Filled.CameraAlt, null, Modifier.heightIn(max = 18.dp), tint = krmPrimary); Text(if (attr.imageUrl == null) " Photo" else " Remplacer", color = krmPrimary, maxLines = 1, style = KrmTheme.font(13, FontWeight.SemiBold)) }
            // The system picker is limited to images.
            OutlinedButton(
                onClick = { galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !uploading, modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text(" Galerie", color = krmPrimary, maxLines = 1, style = KrmTheme.font(13, FontWeight.SemiBold)) }
        }
    }
}

/** Liste déroulante à choix unique ; l'entrée « — » efface la valeur. */
@Composable
internal fun AttrDropdown(label: String, value: String, options: List<AttrOption>, defaultHint: String? = null, onSelect: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    // Shows the label of the matching option, or the raw value when no option matches (e.g. "X9"
    // shows as "X9").
    val current = options.firstOrNull { it.value == value }?.label ?: value
    Column(Modifier) {
        Text(label, color = KrmTheme.Gray.g600, style = KrmTheme.font(12, FontWeight.Medium))
        Box(Modifier) {
            // A blank value shows the default hint followed by "(par défaut)" when a hint is
            // given, and "—" otherwise.
            OutlinedButton(onClick = { open.value = true }) {
                // Valeur vide avec défaut connu : le défaut s'affiche.
                if (current.isBlank() && defaultHint != null) Text("$defaultHint (par défaut)", color = KrmTheme.Gray.textMuted)
                else Text(if (current.isBlank()) "—" else current, color = KrmTheme.Gray.g900)
            }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // The "—" entry sends an empty string, which clears the value. Every entry closes
                // the menu after calling onSelect.
                DropdownMenuItem(text = { Text("—") }, onClick = { onSelect(""); open.value = false })
                options.forEach { o -> DropdownMenuItem(text = { Text(o.label) }, onClick = { onSelect(o.value); open.value = false }) }
            }
        }
    }
}

/** Choix multiple : `value` contient les codes cochés ; chaque coche recalcule la valeur
 *  dans l'ordre du catalogue (aucun code coché → valeur effacée). */
@Composable
internal fun AttrMultiSelect(label: String, value: String, options: List<AttrOption>, onChange: (String) -> Unit) {
    // Codes are parsed from the stored value into a set, so duplicates collapse.
    val selected = attrCodes(value).toSet()
    Column(Modifier) {
        Text(label, color = KrmTheme.Gray.g600, style = KrmTheme.font(12, FontWeight.Medium))
        options.forEach { option ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The order is rebuilt from the options on every change. Example: options A, B, C
                // and a stored value of C and Z; checking A gives next = {C, Z, A}, ordered = [A,
                // C] + [Z] = [A, C, Z], which is then encoded by attrCodesJson. Unchecking the
                // last code sends "" instead.
                Checkbox(
                    checked = option.value in selected,
                    onCheckedChange = { checked ->
                        val next = if (checked) selected + option.value else selected - option.value
                        // Ordre du catalogue, codes inconnus en queue.
                        val ordered = options.map { it.value }.filter { it in next } +
                            next.filter { code -> options.none { it.value == code } }
                        onChange(if (ordered.isEmpty()) "" else attrCodesJson(ordered))
                    },
                )
                Text(option.label, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            }
        }
    }
}
