/*
 * Shows one affaire. It loads the record, works out what the user may do, and lays out a
 * pull-to-refresh list of cards plus the dialogs and sheets for status, progress, archiving,
 * deletion, document links, quote creation, editing, presence and file viewing. Loading always
 * goes through loadAffaireDetail, which every write path calls again to refresh the record; writes
 * that only need a banner go through writeAffaireDetail. State holders are created in
 * AffaireDetailScreen and passed down by reference, so a card sets a flag such as pendingStatus or
 * confirmArchive and the screen opens the matching dialog. The remaining functions are card items
 * and small helpers for maps, phone and mail intents.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.appelsoffres.AoAffaireRef
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.documents.DocumentCreateSheet
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedSidePanel
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.maintenance.Section
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Charge la fiche affaire et mémorise ses droits pour les écrans de l'affaire. */
internal suspend fun loadAffaireDetail(
    repo: AffaireRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    detail: MutableState<AffaireDetail?>, loading: MutableState<Boolean>,
) {
    // Shared by the first load, pull-to-refresh and every write that needs fresh data. On failure
    // the previous detail is kept and only error changes; loading is cleared on both outcomes.
    loading.value = true
    try {
        val d = repo.show(uuid)
        detail.value = d
        // Rights are stored under the uuid so the screen can read them back through
        // AffaireCanMemo.get before the record arrives.
        AffaireCanMemo.put(uuid, d.can)
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Écriture sur l'affaire : [action] puis bandeau [done], ou l'erreur. */
internal fun writeAffaireDetail(
    fieldRepo: AffaireFieldRepository, scope: CoroutineScope, busyWrite: MutableState<Boolean>, store: AuthStore,
    error: MutableState<String?>, okBanner: MutableState<String?>, done: String,
    action: suspend (AffaireFieldRepository) -> Unit,
) {
    // The error and ok banners are cleared first, and done is shown only when action returns
    // without throwing. busyWrite drives the progress bar for the whole call.
    scope.launch {
        busyWrite.value = true; error.value = null; okBanner.value = null
        try {
            action(fieldRepo)
            okBanner.value = done
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        busyWrite.value = false
    }
}

/** Capacité serveur du module affaires (ex. « affaires.materials »). */
internal fun affaireDetailScreenCap(store: AuthStore, key: String): Boolean = store.hasCapability(key)

/** Fiche d'une affaire. */
@Composable
fun AffaireDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session, nothing is drawn.
    val session = store.session ?: return
    val repo = remember(session) { AffaireRepository(session) }
    val fieldRepo = remember(session) { AffaireFieldRepository(session) }
    val gedRepo = remember(session) { GedRepository(session) }
    val tsRepo = remember(session) { TimesheetRepository(session) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val primary = krmPrimary

    // Keyed on uuid so that another affaire does not start out showing the previous record.
    val detailState = remember(uuid) { mutableStateOf<AffaireDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val statusBusy = remember { mutableStateOf(false) }
    val progressDialog = remember { mutableStateOf(false) }
    val pendingStatus = remember { mutableStateOf<Pair<String, String>?>(null) }
    val busyWrite = remember { mutableStateOf(false) }
    val okBanner = remember { mutableStateOf<String?>(null) }
    val confirmArchive = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val openingConv = remember { mutableStateOf(false) }
    val viewingSiblings = remember { mutableStateOf<List<GedFile>>(emptyList()) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val uploadingPhoto = remember { mutableStateOf(false) }
    val photoMenu = remember { mutableStateOf(false) }
    // Holds the file handed to the camera. rememberSaveable keeps it if the activity is recreated
    // while the camera app is in front, because the result callback needs it afterwards.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val showGedPanel = remember { mutableStateOf(false) }
    val unlinkDoc = remember { mutableStateOf<AffaireCommercialDoc?>(null) }
    val newQuote = remember { mutableStateOf(false) }
    val linkingDoc = remember { mutableStateOf(false) }
    val tsLoading = remember { mutableStateOf(false) }
    val tsOptions = remember { mutableStateOf<TsOptions?>(null) }
    val presetAffaireId = remember { mutableStateOf<Long?>(null) }
    val entryError = remember { mutableStateOf<String?>(null) }
    val entryCause = remember { mutableStateOf<Throwable?>(null) }
    val entryTarget = remember { mutableStateOf<EditTarget?>(null) }
    val showPresence = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }

    // The first load, which runs again only when uuid changes.
    LaunchedEffect(uuid) { loadAffaireDetail(repo, uuid, store, error, detailState, loading) }

    // Envoi d'une photo de chantier, puis rechargement de la fiche.
    fun upload(bytes: ByteArray?) {
        // Null or empty bytes are ignored. The record is reloaded after the upload so the new
        // photo appears, and the banner is set only when both calls succeed. The reload also
        // toggles the screen's loading flag.
        if (bytes == null || bytes.isEmpty()) return
        scope.launch {
            uploadingPhoto.value = true
            try {
                repo.uploadFile(uuid, bytes)
                loadAffaireDetail(repo, uuid, store, error, detailState, loading)
                okBanner.value = "Photo ajoutée."
            } catch (e: Exception) {
                error.value = store.errorText(e)
            }
            uploadingPhoto.value = false
        }
    }
    // The temporary file is read only when the camera reports success, and it is then deleted and
    // forgotten in every case.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        if (ok && f != null) upload(f.readBytes())
        f?.delete()
        cameraFile.value = null
    }
    // Cancelling the picker gives a null uri and does nothing. The bytes are read on
    // Dispatchers.IO; a read failure sets the error and passes null on, which upload ignores.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            val bytes = try {
                withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            } catch (e: Exception) {
                error.value = store.errorText(e)
                null
            }
            upload(bytes)
        }
    }

    val d = detailState.value
    // Until the record loads, rights fall back to those memorised for this uuid.
    val can = d?.can ?: AffaireCanMemo.get(uuid)
    // CanRule.resolve works out each right from the per-affaire flag and a fallback. The fallback
    // is the store permission for update and delete, and canWrite for archive and document
    // creation. Linking documents also needs the documents module.
    val canWrite = CanRule.resolve(can?.update, store.can("affaires.update"))
    val canArchive = CanRule.resolve(can?.archive, canWrite)
    val canDelete = CanRule.resolve(can?.delete, store.can("affaires.delete"))
    val canLinkDocs = CanRule.resolve(can?.documentsCreate, canWrite) && store.hasModule("documents")
    // Modification : seulement quand la fiche porte les valeurs du formulaire d'édition.
    val canEdit = canWrite && d?.servesFormValues == true

    KrmScaffold(
        title = d?.title ?: "Affaire",
        onBack = { nav.popBackStack() },
        actions = {
            if (d != null && (canArchive || canDelete || canEdit)) {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Actions") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    if (canEdit) DropdownMenuItem(
                        text = { Text("Modifier") },
                        onClick = { menu.value = false; editing.value = true },
                    )
                    // The label follows the current state: an archived affaire offers "Déclasser",
                    // any other offers "Classer".
                    if (canArchive) DropdownMenuItem(
                        text = { Text(if (d.archivedAt != null) "Déclasser" else "Classer") },
                        onClick = { menu.value = false; confirmArchive.value = true },
                    )
                    if (canDelete) DropdownMenuItem(
                        text = { Text("Supprimer", color = KrmTheme.danger) },
                        onClick = { menu.value = false; confirmDelete.value = true },
                    )
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // This coroutine runs with ApiCacheBypass in its context, unlike the first
                    // load. refreshing wraps the reload so the indicator stops once it ends,
                    // whether or not it succeeded.
                    refreshing.value = true
                    loadAffaireDetail(repo, uuid, store, error, detailState, loading)
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The arguments are positional and several share a type (canWrite and canLinkDocs each
            // appear twice), so their order must match the called function exactly. The function
            // it returns is invoked with the box scope.
            AffaireDetailPullToRefreshContent(
                d, canWrite, canWrite, primary, canArchive, store, nav, uuid, store.hasModule("messaging"), repo,
                detailState, scope, gedRepo, context, store.hasModule("customers"), store.hasModule("appels_offres"),
                store.can("affaires.profitability"), cameraLauncher, photoPicker, store.hasModule("ged"),
                store.hasModule("documents"), canLinkDocs, canLinkDocs, fieldRepo, can,
                affaireDetailScreenCap(store, "affaires.obligations"), store.hasModule("timesheets"), tsRepo,
                error, loading, statusBusy, progressDialog, pendingStatus, busyWrite, okBanner, confirmArchive,
                openingConv, viewingSiblings, viewing, uploadingPhoto, photoMenu, cameraFile, showGedPanel,
                unlinkDoc, newQuote, linkingDoc, tsLoading, tsOptions, presetAffaireId, entryError, entryCause,
                entryTarget, showPresence,
            )(this)
        }
    }

    // The header card only records the chosen status, and this dialog applies it. Confirm clears
    // pendingStatus first; statusBusy then marks the header as updating until both the update and
    // the reload have ended.
    pendingStatus.value?.let { (key, label) ->
        AlertDialog(
            onDismissRequest = { pendingStatus.value = null },
            title = { Text("Changer le statut") },
            text = { Text("Passer l'affaire au statut « $label » ?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingStatus.value = null
                    scope.launch {
                        statusBusy.value = true
                        try {
                            repo.updateStatus(uuid, key)
                            loadAffaireDetail(repo, uuid, store, error, detailState, loading)
                        } catch (e: Exception) {
                            error.value = store.errorText(e)
                        }
                        statusBusy.value = false
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { pendingStatus.value = null }) { Text("Annuler") } },
        )
    }
    if (progressDialog.value && d != null) {
        // Remembered inside the if, so each opening starts from the stored progress, or from 0
        // when it is unknown. With steps = 19 on 0..100, the slider stops on multiples of 5, and a
        // value of 45 is sent as the integer 45.
        val value = remember { mutableStateOf((d.progress ?: 0).toFloat()) }
        // Enregistrer closes the dialog before writing. writeAffaireDetail runs ProgressAction and
        // shows its banner only if the action succeeds.
        AlertDialog(
            onDismissRequest = { progressDialog.value = false },
            title = { Text("Avancement : ${value.value.toInt()} %") },
            text = { Slider(value = value.value, onValueChange = { value.value = it }, valueRange = 0f..100f, steps = 19) },
            confirmButton = {
                TextButton(onClick = {
                    progressDialog.value = false
                    writeAffaireDetail(fieldRepo, scope, busyWrite, store, error, okBanner, "Avancement mis à jour.",
                        ProgressAction(uuid, value.value.toInt(), repo, store, error, detailState, loading))
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { progressDialog.value = false }) { Text("Annuler") } },
        )
    }
    if (confirmArchive.value && d != null) {
        // Read from the loaded record so that the title, the text and the toggle all agree on the
        // direction of the change.
        val archived = d.archivedAt != null
        AlertDialog(
            onDismissRequest = { confirmArchive.value = false },
            title = { Text(if (archived) "Déclasser l'affaire" else "Classer l'affaire") },
            text = { Text(if (archived) "L'affaire reviendra dans la liste des affaires en cours." else "L'affaire sera classée et retirée de la liste des affaires en cours.") },
            confirmButton = {
                ArchiveToggleButton(fieldRepo, scope, store, archived, uuid, repo, detailState, confirmArchive, error, loading, busyWrite, okBanner)()
            },
            dismissButton = { TextButton(onClick = { confirmArchive.value = false }) { Text("Annuler") } },
        )
    }
    // Unlike the other dialogs, this one does not wait for the record to load. The confirm button
    // closes the dialog and hands DeleteAffaireAction to writeAffaireDetail.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Supprimer l'affaire") },
            text = { Text("Cette suppression est définitive.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    writeAffaireDetail(fieldRepo, scope, busyWrite, store, error, okBanner, "Affaire supprimée.", DeleteAffaireAction(uuid, nav))
                }) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Annuler") } },
        )
    }
    // The document number is shown when known, and a generic "Ce document" otherwise.
    unlinkDoc.value?.let { doc ->
        AlertDialog(
            onDismissRequest = { unlinkDoc.value = null },
            title = { Text("Détacher le document") },
            text = { Text("${doc.number ?: "Ce document"} ne sera plus rattaché à l'affaire.") },
            confirmButton = {
                UnlinkDocumentButton(fieldRepo, scope, store, uuid, doc, repo, detailState, unlinkDoc, error, loading, busyWrite, okBanner)()
            },
            dismissButton = { TextButton(onClick = { unlinkDoc.value = null }) { Text("Annuler") } },
        )
    }
    if (linkingDoc.value) {
        // These states live inside the if, so the search starts empty each time the sheet is
        // opened.
        val query = remember { mutableStateOf("") }
        val hits = remember { mutableStateOf<List<ADocHit>>(emptyList()) }
        val searching = remember { mutableStateOf(false) }
        val linkError = remember { mutableStateOf<String?>(null) }
        val linkBusy = remember { mutableStateOf(false) }
        // Keyed on the query text, so each keystroke cancels the running search and starts a new
        // one.
        LaunchedEffect(query.value) { AffaireLinkSearch(fieldRepo, store, query, hits, searching, linkError).run() }
        KrmModalBottomSheet(onDismissRequest = { linkingDoc.value = false }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Rattacher un document", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
                KrmSearchBar(query.value, { query.value = it }, placeholder = "N° ou client (2 caractères min.)")
                linkError.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
                if (searching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // After a successful link the sheet closes, the banner is set and the record
                // reloads so the new document shows up.
                AffaireLinkHitsContent(hits, fieldRepo, scope, uuid, {
                    linkingDoc.value = false
                    okBanner.value = "Document rattaché."
                    scope.launch { loadAffaireDetail(repo, uuid, store, error, detailState, loading) }
                }, store, linkBusy, linkError).run { Content() }
            }
        }
    }
    if (newQuote.value) {
        // The quote is created already tied to this affaire, and once it exists the screen
        // navigates to it.
        DocumentCreateSheet(
            presetAffaireUuid = uuid,
            onDismiss = { newQuote.value = false },
            onCreated = { doc -> newQuote.value = false; nav.navigate("documents/${doc.uuid}") },
        )
    }
    // Needs the loaded record to prefill the form. Saving closes the sheet, sets the banner and
    // reloads.
    if (editing.value && d != null) {
        AffaireFormSheet(d, onDismiss = { editing.value = false }, onSaved = {
            editing.value = false
            okBanner.value = "Affaire mise à jour."
            scope.launch { loadAffaireDetail(repo, uuid, store, error, detailState, loading) }
        })
    }
    if (showPresence.value) {
        AffairePresenceSheet(uuid, onDismiss = { showPresence.value = false }, onSaved = {
            showPresence.value = false
            scope.launch { loadAffaireDetail(repo, uuid, store, error, detailState, loading) }
        })
    }
    // Closing the viewer also drops the sibling list, so the next file opens alone unless siblings
    // are set again.
    viewing.value?.let { f ->
        GedViewerDialog(file = f, onDismiss = { viewing.value = null; viewingSiblings.value = emptyList() }, files = viewingSiblings.value)
    }
    if (d != null) {
        // Composed as soon as the record is loaded, with open deciding whether it shows. The root
        // folder comes from the record's ged info and may be null.
        GedSidePanel(
            open = showGedPanel.value,
            onDismiss = { showGedPanel.value = false },
            title = "Documents de l'affaire",
            subtitle = d.title,
            rootFolderId = d.ged?.rootFolderId,
            rootName = d.title,
            prefsKey = "ged_affaire",
        )
    }
}

/** Bandeau d'écriture en cours. */
@Composable
internal fun BusyWriteItem(primary: Color) {
    LinearProgressIndicator(Modifier.fillMaxWidth(), color = primary)
}

/** Bandeau de confirmation après une écriture. */
@Composable
internal fun OkBannerItem(okMsg: String) {
    KrmCard(containerColor = KrmTheme.soft(KrmTheme.success), borderColor = KrmTheme.soft(KrmTheme.success)) {
        Text(okMsg, color = KrmTheme.successText, style = KrmTheme.font(14, FontWeight.Medium))
    }
}

/** Affaire classée : date et bouton de déclassement. */
@Composable
internal fun ArchivedItem(archivedAt: String, canArchive: Boolean, primary: Color, confirmArchive: MutableState<Boolean>) {
    KrmCard(containerColor = KrmTheme.soft(KrmTheme.warning), borderColor = KrmTheme.soft(KrmTheme.warning)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Archive, null, tint = KrmTheme.warningText)
            Text("Affaire classée le ${fmtDay(archivedAt)}", Modifier.weight(1f), color = KrmTheme.warningText, style = KrmTheme.font(14, FontWeight.Medium))
            // Only users who may archive get the button, and it opens the same confirmation as the
            // menu entry.
            if (canArchive) TextButton(onClick = { confirmArchive.value = true }) { Text("Déclasser", color = primary) }
        }
    }
}

/** Boutons « terrain » : chacun ouvre l'écran affaires/{uuid}/{clé}. */
@Composable
internal fun TerrainItem(buttons: List<Triple<ImageVector, String, String>>, primary: Color, nav: NavController, uuid: String) {
    KrmCard(padding = 0.dp) {
        // Each triple is icon, label and route key. A divider separates the rows, but none follows
        // the last one.
        buttons.forEachIndexed { i, (icon, label, key) ->
            Row(
                Modifier.fillMaxWidth().clickable { nav.navigate("affaires/$uuid/$key") }.padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(icon, null, Modifier.size(22.dp), tint = primary)
                Text(label, Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.Medium))
                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
            }
            if (i < buttons.lastIndex) KrmDivider(indent = 48.dp)
        }
    }
}

/** Discussion de l'affaire : l'ouvre (ou la crée) puis navigue vers elle. */
@Composable
internal fun MessagingItem(
    repo: AffaireRepository, detailState: MutableState<AffaireDetail?>, nav: NavController, scope: CoroutineScope,
    uuid: String, store: AuthStore, openingConv: MutableState<Boolean>, error: MutableState<String?>,
    detail: AffaireDetail, primary: Color,
) {
    // An existing conversation opens directly. Otherwise it is created, the record reloads so it
    // carries the conversation, and then the app navigates to it. openingConv blocks a second
    // creation while this runs.
    val conv = detail.conversation
    KrmCard(padding = 0.dp, onClick = {
        if (conv != null) nav.navigate("messaging/conv/${conv.uuid}")
        else if (!openingConv.value) scope.launch {
            openingConv.value = true
            try {
                val c = repo.openConversation(uuid)
                // A throwaway loading state is passed so that this reload does not toggle the
                // screen's loading flag.
                loadAffaireDetail(repo, uuid, store, error, detailState, mutableStateOf(false))
                nav.navigate("messaging/conv/${c.uuid}")
            } catch (e: Exception) {
                error.value = store.errorText(e)
            }
            openingConv.value = false
        }
    }) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Forum, null, Modifier.size(24.dp), tint = primary)
            Column(Modifier.weight(1f)) {
                Text("Discussion de l'affaire", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
                // The subtitle shows progress while opening, an invitation when no conversation
                // exists, and otherwise the message count, with 0 for null.
                Text(
                    if (openingConv.value) "Ouverture…" else if (conv == null) "Démarrer la discussion" else "${conv.messagesCount ?: 0} message(s)",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                )
            }
            val unread = conv?.unreadCount ?: 0
            // The unread chip shows only for a positive count.
            if (unread > 0) KrmChip("$unread", selected = true) {}
            Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
        }
    }
}

/** Carte d'infos : adresse, client, responsable, période, description. */
@Composable
internal fun DetailHeaderItem(
    detail: AffaireDetail, detailState: MutableState<AffaireDetail?>, context: Context, primary: Color,
    customersVisible: Boolean, nav: NavController,
) {
    // AffaireInfoRows returns a composable that is invoked at once inside the card.
    KrmCard(padding = 0.dp) { AffaireInfoRows(detail, detailState, context, primary, customersVisible, nav)() }
}

/** Dossier : puces (budget, référence, permis…) et appel d'offres d'origine. */
@Composable
internal fun DossierItem(
    dossierChips: List<Triple<ImageVector, String, String>>, aoCard: AoAffaireRef?, primary: Color,
    aoVisible: Boolean, nav: NavController,
) {
    Section("Dossier") {
        dossierChips.forEachIndexed { i, (icon, value, label) ->
            InfoLine(icon = icon, main = value, sub = label)
            // A divider follows every chip except the last, and the last one also gets a divider
            // when the tender card comes after it.
            if (i < dossierChips.lastIndex || aoCard != null) KrmDivider(indent = 46.dp)
        }
        if (aoCard != null) {
            // The label joins code and name with " · " and falls back to "Appel d'offres" when
            // both are missing. It is clickable only when aoVisible is true.
            InfoLine(
                icon = Icons.Filled.TrendingUp,
                main = listOfNotNull(aoCard.code, aoCard.name).joinToString(" · ").ifBlank { "Appel d'offres" },
                sub = if (aoVisible) "Appel d'offres d'origine · voir" else "Appel d'offres d'origine",
                subColor = if (aoVisible) primary else KrmTheme.Gray.g500,
                onClick = if (aoVisible) ({ nav.navigate("appels_offres/${aoCard.uuid}") }) else null,
            )
        }
    }
}

/** Suivi par nature : chiffré, devisé, facturé. */
@Composable
internal fun NaturesItem(natures: List<OverviewNature>) {
    Section("Par nature", "${natures.size}") {
        natures.forEachIndexed { i, n ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label falls back to the raw nature, then to a dash.
                Text(n.label ?: n.nature ?: "—", Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Column(horizontalAlignment = Alignment.End) {
                    // Missing amounts are formatted as 0.0 in euros, and a null from docFmtMoney
                    // shows as a dash.
                    Text(docFmtMoney(n.sheet ?: 0.0, "EUR") ?: "—", color = KrmTheme.Gray.g800, style = KrmTheme.font(14, FontWeight.SemiBold))
                    Text("facturé ${docFmtMoney(n.invoiced ?: 0.0, "EUR") ?: "—"}", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                }
            }
            if (i < natures.lastIndex) KrmDivider(indent = 14.dp)
        }
    }
}

/** Lien vers la rentabilité de l'affaire. */
@Composable
internal fun ProfitItem(nav: NavController, uuid: String, primary: Color) {
    KrmCard(padding = 0.dp, onClick = { nav.navigate("affaires_profitability/$uuid") }) {
        InfoLine(icon = Icons.Filled.TrendingUp, main = "Rentabilité", sub = "Coûts réels, marge et dérive des heures",
            action = { Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300) })
    }
}

/** Mes heures sur l'affaire, avec saisie et pointage. */
@Composable
internal fun TimesheetsItem(
    detail: AffaireDetail, primary: Color, tsRepo: TimesheetRepository, scope: CoroutineScope, uuid: String,
    store: AuthStore, tsLoading: MutableState<Boolean>, tsOptions: MutableState<TsOptions?>,
    errorState: MutableState<String?>, presetAffaireId: MutableState<Long?>, entryError: MutableState<String?>,
    entryCause: MutableState<Throwable?>, entryTarget: MutableState<EditTarget?>, showPresence: MutableState<Boolean>,
) {
    Section("Mes heures") {
        AffaireDetailHoursContent(
            scope, uuid, primary, tsRepo, store, detail.hours, tsLoading, tsOptions, errorState, presetAffaireId,
            entryError, entryCause, entryTarget, showPresence,
        )
    }
}

/** Rappel des présences à valider. */
@Composable
internal fun PendingPresencesItem(nav: NavController, pending: Int) {
    KrmCard(padding = 0.dp, onClick = { nav.navigate("timesheets") }) {
        InfoLine(
            icon = Icons.Filled.Warning,
            main = "$pending présence(s) à valider",
            sub = "Ouvrir ma feuille de temps",
            subColor = KrmTheme.warningText,
            action = { Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300) },
        )
    }
}

/** Marge basse de la fiche. */
@Composable
internal fun TrailingItem() {
    Spacer(Modifier.height(24.dp))
}

/** En-tête : titre, code, statut (modifiable) et avancement. */
@Composable
internal fun HeaderCard(
    detail: AffaireDetail, statuses: List<Pair<String, String>>?, busy: Boolean,
    onEditProgress: (() -> Unit)?, onEditStatus: (Pair<String, String>) -> Unit,
) {
    // Local menu state, which only opens when a status list is given.
    val open = remember { mutableStateOf(false) }
    KrmCard {
        detail.code?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        Text(detail.title, color = KrmTheme.Gray.g900, style = KrmTheme.titleFont)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column {
                // Tapping the chip opens the menu only when statuses is non-null and no update is
                // running. The label falls back to affaireStatusLabel of the raw status.
                KrmChip(detail.statusLabel ?: affaireStatusLabel(detail.status), selected = true) {
                    if (statuses != null && !busy) open.value = true
                }
                DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                    // The current status is left out, so the menu offers only real changes.
                    statuses.orEmpty().filter { it.first != detail.status }.forEach { s ->
                        DropdownMenuItem(text = { Text(s.second) }, onClick = { open.value = false; onEditStatus(s) })
                    }
                }
            }
            if (busy) Text("Mise à jour…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        Spacer(Modifier.height(10.dp))
        // Unknown progress shows as 0. The bar takes a fraction, so 40 becomes 0.4.
        val progress = detail.progress ?: 0
        // The row is clickable only when onEditProgress is given.
        Row(
            Modifier.fillMaxWidth().then(if (onEditProgress != null) Modifier.clickable(onClick = onEditProgress) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.weight(1f), color = krmPrimary)
            Text("$progress %", color = KrmTheme.Gray.g700, style = KrmTheme.font(13, FontWeight.SemiBold))
        }
    }
}

/** Ligne d'info : icône, texte principal, sous-titre (couleur au choix), action à droite. */
@Composable
internal fun InfoLine(
    icon: ImageVector, main: String, sub: String? = null, subColor: Color = KrmTheme.Gray.g500,
    action: (@Composable () -> Unit)? = null, onClick: (() -> Unit)? = null,
) {
    // The row is clickable only when onClick is given. clickable comes before padding in the
    // chain, so the whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
        Column(Modifier.weight(1f)) {
            Text(main, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
            sub?.let { Text(it, color = subColor, style = KrmTheme.captionFont) }
        }
        action?.invoke()
    }
}

/** Ouvre l'itinéraire vers le chantier (GPS si connu, sinon l'adresse). */
internal fun openMaps(context: Context, detailState: MutableState<AffaireDetail?>, site: AffaireSite) {
    // The label prefers the affaire title, then the site address, then empty text, and is
    // URI-encoded.
    val label = Uri.encode(detailState.value?.title ?: site.fullAddress ?: "")
    // With GPS the pin sits on the coordinates, so lat 48.85 and lng 2.35 give
    // "geo:48.85,2.35?q=48.85,2.35(label)". Without GPS, a query for the encoded address is sent
    // with 0,0.
    val uri = if (site.hasGps) Uri.parse("geo:${site.lat},${site.lng}?q=${site.lat},${site.lng}($label)")
    else Uri.parse("geo:0,0?q=${Uri.encode(site.fullAddress ?: "")}")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

/** Jour lisible : « lun. 12 mai 2025 ». */
internal fun fmtDay(iso: String?): String =
    runCatching { java.time.LocalDate.parse(iso!!.take(10)).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM yyyy", java.util.Locale.FRENCH)) }
        .getOrDefault(iso ?: "—")

/** Ouvre le composeur téléphonique. */
internal fun dial(context: Context, phone: String) {
    // The number is URI-encoded before it is placed after "tel:".
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")))
}

/** Ouvre un nouveau courriel. */
internal fun mail(context: Context, email: String) {
    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
}
