/*
 * Builds the scrollable body of an affaire detail screen that sits inside a pull-to-refresh box.
 * The caller loads the detail, works out permission flags, creates repositories and hoists
 * MutableState holders, then builds one instance and invokes it. The class keeps no state of its
 * own; it passes those holders on to section composables, which read and write them, so a change
 * made by one section recomposes this list. Each section is emitted in a fixed order and only when
 * a permission flag, a store capability or the presence of data allows it.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.appelsoffres.AoAffaireRef
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value is held read-only; all mutable screen state lives in the caller's
 * MutableState holders, so the same holder (for example errorState or viewingState) is shared
 * between several sections passed below.
 */
internal class AffaireDetailPullToRefreshContent(
  private val detail: AffaireDetail?,
  private val canEditStatus: Boolean,
  private val canWrite: Boolean,
  private val primary: Color,
  private val canArchive: Boolean,
  private val store: AuthStore,
  private val nav: NavController,
  private val uuid: String,
  private val hasMessaging: Boolean,
  private val repo: AffaireRepository,
  private val detailState: MutableState<AffaireDetail?>,
  private val scope: CoroutineScope,
  private val gedRepo: GedRepository,
  private val context: Context,
  private val customersVisible: Boolean,
  private val aoVisible: Boolean,
  private val canProfit: Boolean,
  private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
  private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  private val canGed: Boolean,
  private val hasDocuments: Boolean,
  private val canLinkDocs: Boolean,
  private val canNewQuote: Boolean,
  private val fieldRepo: AffaireFieldRepository?,
  private val can: AffaireCan?,
  private val canObligations: Boolean,
  private val hasTimesheets: Boolean,
  private val tsRepo: TimesheetRepository,
  private val errorState: MutableState<String?>,
  private val loadingState: MutableState<Boolean>,
  private val statusBusyState: MutableState<Boolean>,
  private val progressDialogState: MutableState<Boolean>,
  private val pendingStatusState: MutableState<Pair<String, String>?>,
  private val busyWriteState: MutableState<Boolean>,
  private val okBannerState: MutableState<String?>,
  private val confirmArchiveState: MutableState<Boolean>,
  private val openingConvState: MutableState<Boolean>,
  private val viewingSiblingsState: MutableState<List<GedFile>>,
  private val viewingState: MutableState<GedFile?>,
  private val uploadingPhotoState: MutableState<Boolean>,
  private val photoMenuState: MutableState<Boolean>,
  private val cameraFileState: MutableState<File?>,
  private val showGedPanelState: MutableState<Boolean>,
  private val unlinkDocState: MutableState<AffaireCommercialDoc?>,
  private val newQuoteState: MutableState<Boolean>,
  private val linkingDocState: MutableState<Boolean>,
  private val tsLoadingState: MutableState<Boolean>,
  private val tsOptionsState: MutableState<TsOptions?>,
  private val presetAffaireIdState: MutableState<Long?>,
  private val entryErrorState: MutableState<String?>,
  private val entryCauseState: MutableState<Throwable?>,
  private val entryTargetState: MutableState<EditTarget?>,
  private val showPresenceState: MutableState<Boolean>,
) {
  // Emits one LazyColumn item per visible section, deciding visibility from the current detail
  // snapshot and state values read during composition.
  @Composable
  operator fun invoke(pullToRefreshBox: BoxScope) {
    // The theme spacing serves as both the outer padding and the gap between items, so sections
    // stay evenly spaced.
    val spacing = KrmTheme.spacing
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(horizontal = spacing, vertical = spacing),
      verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
      // The error banner comes before the null check on detail, so a failed first load still shows
      // its message.
      errorState.value?.let { err ->
        item { KrmErrorBanner(err) }
      }
      // Without a detail, only the error banner and a spinner can appear; return@LazyColumn leaves
      // the builder lambda early, and because detail is a private val it is smart-cast to non-null
      // for every line after this block.
      if (detail == null) {
        // When detail is null and loading is false, the list holds at most the error banner.
        if (loadingState.value) {
          item { KrmLoading() }
        }
        return@LazyColumn
      }
      item {
        // The header item object is built here and then called with the item scope as its
        // argument; it shares the status-change state holders with the progress dialog.
        AffaireDetailHeaderItem(
          detail = detail,
          canEditStatus = canEditStatus,
          canWrite = canWrite,
          statusBusy = statusBusyState,
          progressDialog = progressDialogState,
          pendingStatus = pendingStatusState,
        )(this)
      }
      if (busyWriteState.value) {
        item { BusyWriteItem(primary = primary) }
      }
      // The value is read into a local once, so the null check smart-casts and the banner shows
      // the same text that was tested.
      val okMsg = okBannerState.value
      if (okMsg != null) {
        item { OkBannerItem(okMsg = okMsg) }
      }
      // The archive section appears only for an archived affaire; it receives confirmArchiveState
      // so it can open the confirmation.
      val archivedAt = detail.archivedAt
      if (archivedAt != null) {
        item {
          ArchivedItem(
            archivedAt = archivedAt,
            canArchive = canArchive,
            primary = primary,
            confirmArchive = confirmArchiveState,
          )
        }
      }
      // Each Triple holds an icon, a label and a route key, and the order of the checks sets the
      // order of the buttons. Example: a store granting only "affaires.amendments" and
      // "affaires.members" yields two entries, "finance" then "team"; finance is added once even
      // when both schedules and amendments are granted.
      val terrainFlags = buildList {
        if (affaireDetailScreenCap(store, "affaires.materials")) add(Triple(Icons.Filled.Inventory2, "Matériel et dépenses", "materials"))
        if (affaireDetailScreenCap(store, "affaires.receptions")) add(Triple(Icons.Filled.AssignmentTurnedIn, "Réceptions et réserves", "receptions"))
        if (affaireDetailScreenCap(store, "affaires.time_entries")) add(Triple(Icons.Filled.Schedule, "Heures de l'équipe à approuver", "hours"))
        if (affaireDetailScreenCap(store, "affaires.schedules") || affaireDetailScreenCap(store, "affaires.amendments")) {
          add(Triple(Icons.Filled.Payments, "Échéancier et avenants", "finance"))
        }
        if (affaireDetailScreenCap(store, "affaires.members")) add(Triple(Icons.Filled.Groups, "Gérer l'équipe", "team"))
        if (affaireDetailScreenCap(store, "affaires.agenda")) add(Triple(Icons.Filled.CalendarMonth, "Rendez-vous de l'affaire", "agenda"))
      }
      // The field-work section is left out completely when no capability matched.
      if (terrainFlags.isNotEmpty()) {
        item { TerrainItem(buttons = terrainFlags, primary = primary, nav = nav, uuid = uuid) }
      }
      if (hasMessaging) {
        item {
          MessagingItem(
            repo = repo,
            detailState = detailState,
            nav = nav,
            scope = scope,
            uuid = uuid,
            store = store,
            openingConv = openingConvState,
            error = errorState,
            detail = detail,
            primary = primary,
          )
        }
      }
      // Médias reçus dans la conversation de l'affaire.
      val convMedia = detail.conversationMedia.orEmpty()
      // orEmpty turns a missing media list into an empty one, so the section appears only when the
      // conversation actually holds media.
      if (convMedia.isNotEmpty()) {
        item {
          MediaSectionContent(
            convMedia = convMedia,
            gedRepo = gedRepo,
            viewingSiblings = viewingSiblingsState,
            viewing = viewingState,
          )(this)
        }
      }
      // The main detail header is always emitted once a detail exists.
      item {
        DetailHeaderItem(
          detail = detail,
          detailState = detailState,
          context = context,
          primary = primary,
          customersVisible = customersVisible,
          nav = nav,
        )
      }
      // Each chip is an icon, a value text and a caption; blank strings are dropped so no chip
      // shows an empty value, and a budget that docFmtMoney cannot format is shown as "—".
      val dossierChips = buildList {
        detail.budget?.let { add(Triple(Icons.Filled.Receipt, docFmtMoney(it, "EUR") ?: "—", "Budget")) }
        detail.reference?.takeIf { it.isNotBlank() }?.let { add(Triple(Icons.Filled.FactCheck, it, "Référence")) }
        detail.permitNumber?.takeIf { it.isNotBlank() }?.let { add(Triple(Icons.Filled.FactCheck, it, "Permis de construire")) }
        // The building chip joins type and surface with " · ", with the surface rounded to no
        // decimals in French format. Example: type "Hangar" and 120.6 give "Hangar · 121 m²";
        // surface alone gives "121 m²"; neither makes the joined string blank, so no chip is
        // added.
        listOfNotNull(detail.buildingType?.takeIf { it.isNotBlank() }, detail.surfaceM2?.let { String.format(Locale.FRANCE, "%.0f m²", it) })
          .joinToString(" · ").takeIf { it.isNotBlank() }?.let { add(Triple(Icons.Filled.Business, it, "Bâtiment")) }
        detail.notes?.takeIf { it.isNotBlank() }?.let { add(Triple(Icons.AutoMirrored.Filled.ViewList, it, "Notes")) }
      }
      val aoCard = detail.appelOffre
      // The dossier card shows when there is at least one chip or a linked appel d'offre card.
      if (dossierChips.isNotEmpty() || aoCard != null) {
        item {
          DossierItem(
            dossierChips = dossierChips,
            aoCard = aoCard,
            primary = primary,
            aoVisible = aoVisible,
            nav = nav,
          )
        }
      }
      val members = detail.members ?: emptyList()
      // A manager with no other members is enough to show the team section.
      if (members.isNotEmpty() || detail.manager != null) {
        item { AffaireEquipeItem(members = members, primary = primary, detail = detail).run { invoke() } }
      }
      // The costing section is always present.
      item { AffaireChiffrageItem(nav = nav, uuid = uuid, primary = primary, detail = detail) }
      // Natures where both sheet and invoiced are zero are dropped, with null counted as 0.0.
      // Example: sheet null and invoiced 0.0 is dropped; sheet 0.0 and invoiced 1500.0 is kept.
      val natures = detail.stats?.byNature.orEmpty()
        .filter { (it.sheet ?: 0.0) != 0.0 || (it.invoiced ?: 0.0) != 0.0 }
      if (natures.isNotEmpty()) {
        item { NaturesItem(natures = natures) }
      }
      if (canProfit) {
        item { ProfitItem(nav = nav, uuid = uuid, primary = primary) }
      }
      // The documents section is always emitted; canGed and the camera and picker launchers are
      // passed in so photo capture and upload are driven from inside it.
      item {
        AffaireDetailDocumentsSection(
          d = detail,
          canGed = canGed,
          viewing = viewingState,
          gedRepo = gedRepo,
          uploadingPhoto = uploadingPhotoState,
          photoMenu = photoMenuState,
          context = context,
          cameraLauncher = cameraLauncher,
          photoPicker = photoPicker,
          cameraFile = cameraFileState,
          primary = primary,
          showGedPanel = showGedPanelState,
        )
      }
      val commercialDocs = detail.commercial ?: emptyList()
      // Linked commercial documents are listed only when there are some.
      if (commercialDocs.isNotEmpty()) {
        item {
          CommercialDocsItem(
            commercial = commercialDocs,
            hasDocuments = hasDocuments,
            nav = nav,
            primary = primary,
            canLinkDocs = canLinkDocs,
            unlinkDoc = unlinkDocState,
          )
        }
      }
      // The new-quote button only sets newQuoteState; the caller acts on that state.
      if (canNewQuote) {
        item { AffaireNewQuoteButton(newQuote = newQuoteState).run { Content() } }
      }
      // Rattachement de devis existants à l'affaire.
      if (canLinkDocs) {
        // The link button likewise only toggles linkingDocState for the caller to handle.
        item { AffaireLinkDocumentButton(linkingDoc = linkingDocState).run { Content() } }
      }
      val obligations = detail.obligations ?: emptyList()
      // Without a field repository none of the obligation actions can be offered, so all three
      // flags are false when fieldRepo is null.
      val canManageObligations = canWrite && fieldRepo != null
      // Add and delete pass the per-action flag from can (null when can is null) together with
      // canWrite to CanRule.resolve, while managing depends only on canWrite.
      val canAddObligation = fieldRepo != null && CanRule.resolve(can?.obligationsCreate, canWrite)
      val canDeleteObligation = fieldRepo != null && CanRule.resolve(can?.obligationsDelete, canWrite)
      // The obligations section shows when some exist or when the user may add the first one.
      if (obligations.isNotEmpty() || canAddObligation) {
        item {
          AffaireObligationsItem(
            uuid = uuid,
            obligations = obligations,
            canObligations = canObligations,
            canManageObligations = canManageObligations,
            canAddObligation = canAddObligation,
            fieldRepo = fieldRepo,
            canDeleteObligation = canDeleteObligation,
            repo = repo,
            detail = detailState,
            store = store,
            error = errorState,
            loading = loadingState,
          ).run { Content() }
        }
      }
      // Documents issus de l'appel d'offre.
      val aoDocuments = detail.aoDocuments ?: emptyList()
      // The AO dossier also appears when only obligations exist, so it is tied to the obligations
      // list as well as to the AO documents.
      if (aoDocuments.isNotEmpty() || obligations.isNotEmpty()) {
        item { AffaireAoDossierItem(nav = nav, uuid = uuid, aoDocs = aoDocuments)(this) }
      }
      // Feuilles de temps de cette affaire.
      if (hasTimesheets) {
        item {
          // The timesheet section shares errorState with the rest of the screen, so its failures
          // show in the top banner.
          TimesheetsItem(
            detail = detail,
            primary = primary,
            tsRepo = tsRepo,
            scope = scope,
            uuid = uuid,
            store = store,
            tsLoading = tsLoadingState,
            tsOptions = tsOptionsState,
            errorState = errorState,
            presetAffaireId = presetAffaireIdState,
            entryError = entryErrorState,
            entryCause = entryCauseState,
            entryTarget = entryTargetState,
            showPresence = showPresenceState,
          )
        }
      }
      // A missing count is treated as zero. Example: 3 pending presences with hasTimesheets false
      // shows nothing.
      val pending = detail.pendingPresences ?: 0
      if (pending > 0 && hasTimesheets) {
        item { PendingPresencesItem(nav = nav, pending = pending) }
      }
      // The trailing item is always the last entry in the list.
      item { TrailingItem() }
    }
  }
}
