package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.components.rememberSensitiveFileOpener
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.PickedFilesField
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import androidx.compose.material3.rememberModalBottomSheetState
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema

// Format d'affichage des dates de congé (ex. « lun. 3 mars 2025 »).
private val FR_DATE = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.FRENCH)

fun leaveFmtDate(iso: String?): String {
  if (iso == null) return "—"
  // Only the first ten characters are parsed, so a date-time such as "2025-03-03T09:00:00" shows
  // as its date; text that still fails to parse is shown unchanged.
  return runCatching { LocalDate.parse(iso.take(10)).format(FR_DATE) }.getOrNull() ?: iso
}

/** « 2 jours ouvrés », « 1 jour ouvré » au singulier. */
fun leaveFmtDays(d: Double?): String {
  if (d == null) return ""
  // Whole values drop the decimals (2.0 gives "2"), others keep one with a French comma (1.5 gives
  // "1,5").
  val n = if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale.FRANCE, "%.1f", d)
  // The plural applies only above 1, so 0.5 and 1 stay singular while 1.5 gives "1,5 jours
  // ouvrés".
  return "$n jour${if (d > 1) "s" else ""} ouvré${if (d > 1) "s" else ""}"
}

/**
 * A cancelled leave reuses the "draft" badge, and a missing status counts as "pending".
 */
internal fun leaveBadgeKey(status: String?): String =
  if (status == "cancelled") "draft" else (status ?: "pending")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyLeavesScreen(nav: NavController) {
  val store = LocalAuthStore.current
  val scope = rememberCoroutineScope()
  // The repository is rebuilt when the session changes, and LaunchedEffect(repo) then reloads page
  // 1; with no session it stays null.
  val repo = remember(store.session) { store.session?.let { LeaveRepository(it) } }

  var data by remember { mutableStateOf<LeavesPage?>(null) }
  var items by remember { mutableStateOf<List<LeaveItem>>(emptyList()) }
  var loading by remember { mutableStateOf(true) }
  var refreshing by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var noEmployee by remember { mutableStateOf(false) }
  var showNew by remember { mutableStateOf(false) }
  var toCancel by remember { mutableStateOf<LeaveItem?>(null) }
  // Pagination serveur : numéro de la dernière page chargée.
  var page by remember { mutableStateOf(1) }
  // Fichiers justificatifs : appareil photo / galerie / fichier (PDF…).
  val sensitive = rememberSensitiveFileOpener()
  var attachTarget by remember { mutableStateOf<Long?>(null) } // id du congé ciblé
  var attachSource by remember { mutableStateOf(false) } // choix appareil photo / galerie
  var attachBusy by remember { mutableStateOf(false) }
  val justification = LeaveJustification
  // Taille max (ko) et types acceptés du justificatif, lus dans les règles du serveur.
  val attachMaxKb = justification.maxKb(null, data?.rules)
  val attachAccept = justification.tokens(null, data?.rules)
  val attachFiles =
    rememberFilePicker(
      multiple = true,
      maxKb = attachMaxKb,
      tokens = attachAccept,
      onError = { error = it },
      onPicked = { picked ->
        val id = attachTarget
        if (id != null && picked.isNotEmpty() && repo != null) {
          scope.launch {
            attachBusy = true; error = null
            val failed = ArrayList<String>()
            // Envoi un par un ; un fichier en échec n'empêche pas les suivants.
            for (f in picked) {
              // Uploads run one after another, and each success swaps in the updated leave with
              // the same id.
              runCatching { repo.addAttachments(id, listOf(f)) }
                .onSuccess { updated -> items = items.map { if (it.id == updated.id) updated else it } }
                .onFailure { failed.add(f.name ?: "fichier") }
            }
            // Failed files are listed by name, or as "fichier" when they have none.
            if (failed.isNotEmpty()) error = "Ajout impossible : ${failed.joinToString(", ")}."
            attachBusy = false
            // The target is cleared only after the whole batch, so that card's busy indicator
            // stays on until every upload has finished.
            attachTarget = null
          }
        }
      },
    )

  // Charge la page [p] : la page 1 remplace la liste, les suivantes s'y ajoutent.
  suspend fun load(p: Int = 1) {
    val r = repo
    // Without a session the spinner stops and the list stays empty.
    if (r == null) { loading = false; return }
    runCatching { r.mine(p) }.fold({ res ->
      val received = res.items ?: emptyList()
      // The page number is only advanced on success, so a failed "Charger plus" retries the same
      // page.
      items = if (p == 1) received else items + received
      error = null; data = res; noEmployee = res.noEmployee == true; page = p
    }, { error = "Impossible de charger vos congés. ${it.message ?: ""}" })
    loading = false
  }
  LaunchedEffect(repo) { load() }

  // Creation is allowed when the server sends no "create" permission.
  val canCreate = data?.can?.get("create") ?: true

  KrmScaffold(
    floatingActionButton = {
      if (!noEmployee && data != null && canCreate) {
        // The button appears only after a successful load, for a linked employee, when creation is
        // allowed.
        FloatingActionButton(onClick = { showNew = true }, shape = CircleShape, containerColor = krmPrimary, contentColor = Color.White) { Text("+") }
      }
    },
  ) { _ ->
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = { refreshing = true; scope.launch { load(); refreshing = false } }) {
      LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Spacer(Modifier.height(6.dp)) }
        when {
          loading -> item { Row(Modifier.fillMaxWidth().padding(30.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(color = krmPrimary) } }
          // Loading is set again before retrying so the spinner replaces the error while the
          // request runs.
          error != null -> item { KrmErrorState(error!!, onRetry = { scope.launch { loading = true; load() } }) }
          noEmployee -> item { KrmEmptyState("🌱", "Aucune fiche RH", "Votre compte n'est rattaché à aucune fiche salarié — demandez à votre service RH une fiche liée à votre compte.") }
          else -> {
            if (items.isEmpty()) item { KrmEmptyState("🌴", "Aucun congé", "Vous n'avez pas encore fait de demande de congé.") }
            else {
              items(items, key = { it.id }) { l ->
                LeaveTicketCard(
                  l,
                  files = sensitive,
                  attachBusy = attachBusy && attachTarget == l.id,
                  onAttach = { attachTarget = l.id; attachSource = true },
                  onCancel = { toCancel = l },
                )
              }
              val more = (data?.meta?.currentPage ?: page) < (data?.meta?.lastPage ?: 1)
              item {
                if (more) {
                  Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center) {
                    Text("Charger plus", color = krmPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                      modifier = Modifier.clickable {
                        scope.launch { load(page + 1) }
                      }.padding(12.dp))
                  }
                } else {
                  // When the server omits the total, the count shown is used as the total.
                  Text("${items.size} congé(s) affiché(s) sur ${data?.meta?.total ?: items.size}.", fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
                }
              }
            }
          }
        }
        // Bottom space so the floating button does not cover the last card.
        item { Spacer(Modifier.height(90.dp)) }
      }
    }
  }

  if (showNew) {
    // After a submit, load() fetches page 1 again, which replaces the list (including the
    // prepended item) and resets the page to 1.
    LeaveRequestSheet(
      types = data?.leaveTypes ?: emptyList(),
      today = data?.today ?: LocalDate.now().toString(),
      rules = data?.rules ?: LeaveRules(),
      onDismiss = { showNew = false },
      onCreated = { created ->
        showNew = false
        // Le nouveau congé apparaît en tête en attendant le rechargement.
        items = listOf(created) + items
        scope.launch { load() }
      },
    )
  }

  // Choix de la source du justificatif : appareil photo, galerie ou fichier.
  if (attachSource) {
    AlertDialog(
      onDismissRequest = { attachSource = false; attachTarget = null },
      confirmButton = {},
      dismissButton = { TextButton(onClick = { attachSource = false; attachTarget = null }) { Text("Annuler") } },
      title = { Text("Ajouter un justificatif") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // The target is kept here because onPicked reads it to know which leave receives the
          // files.
          KrmSecondaryButton("Prendre une photo", onClick = { attachSource = false; attachFiles.camera() })
          KrmSecondaryButton("Choisir dans la galerie", onClick = { attachSource = false; attachFiles.gallery() })
          KrmSecondaryButton("Choisir un fichier (PDF…)", onClick = { attachSource = false; attachFiles.files() })
        }
      },
    )
  }

  toCancel?.let { item ->
    AlertDialog(onDismissRequest = { toCancel = null },
      confirmButton = {
        TextButton(onClick = {
          toCancel = null
          scope.launch(ApiCacheBypass) {
            // The dialog is already closed at this point; the result shows up only as an updated
            // card or an error.
            val r = repo ?: return@launch
            runCatching { r.cancel(item.id) }
              .onSuccess { updated -> items = items.map { if (it.id == updated.id) updated else it } }
              .onFailure { error = it.message ?: "Impossible d'annuler ce congé." }
          }
        }) { Text("Confirmer") }
      },
      dismissButton = { TextButton(onClick = { toCancel = null }) { Text("Retour") } },
      title = { Text("Annuler ce congé ?") },
      text = { Text("${item.leaveType?.name ?: "Congé"} du ${leaveFmtDate(item.startDate)} au ${leaveFmtDate(item.endDate)}.") },
    )
  }
}

// Titled card with one row per balance item: its type, summary line and remaining days
// (shown in the danger colour when negative).
@Composable
internal fun LeaveBalanceCard(title: String, items: List<LeaveBalanceItem>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 8.dp)) {
        Text(
            text = title,
            color = KrmTheme.Gray.g600,
            style = KrmTheme.font(13, FontWeight.SemiBold),
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(KrmTheme.cardBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty list still draws the padded card, with no rows.
            items.forEach { b ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives this column all width left over after the days figure, so
                    // the figure keeps its natural width at the row's end.
                    Column(Modifier.weight(1f)) {
                        // A null type falls back to "Congé"; one ellipsized line keeps long names
                        // from wrapping the row.
                        Text(
                            text = b.type ?: "Congé",
                            color = KrmTheme.Gray.g900,
                            style = KrmTheme.font(14, FontWeight.SemiBold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = LeaveBalanceLogic.line(b),
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.captionFont,
                        )
                    }
                    // A null remaining count is treated as 0, so it keeps the normal colour; only
                    // a value strictly below zero turns it to the danger colour.
                    Text(
                        text = LeaveBalanceLogic.days(b.remaining),
                        color = if ((b.remaining ?: 0.0) < 0) KrmTheme.danger else KrmTheme.Gray.g900,
                        style = KrmTheme.font(15, FontWeight.Bold),
                    )
                }
            }
        }
    }
}

@Composable
fun LeaveRequestSheet(
    types: List<LeaveTypeRef>,
    today: String,
    rules: LeaveRules,
    onDismiss: () -> Unit,
    onCreated: (LeaveItem) -> Unit,
) {
    val store: AuthStore = LocalAuthStore.current
    // A null repository leaves submit doing nothing.
    val repo: LeaveRepository? = remember(store.session) { store.session?.let { LeaveRepository(it) } }
    val scope = rememberCoroutineScope()
    var schemaState by remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, "leave_request", "create")) }
    // Until the schema arrives, or when there is no repository, the form works against EMPTY.
    LaunchedEffect(store.session) { store.session?.let { s -> ServerFormSchemaStore.load(s, "leave_request", "create", store.hasCapability("forms.schema.leave_request"))?.let { schemaState = it } } }
    val sc = schemaState
    var typeIdState by remember { mutableStateOf<Long?>(null) }
    var startState by remember { mutableStateOf(today) }
    var endState by remember { mutableStateOf(today) }
    var reasonState by remember { mutableStateOf("") }
    val attachmentsState = remember { mutableStateOf(emptyList<PickedFile>()) }
    var pickErrorState by remember { mutableStateOf<String?>(null) }
    var pickingState by remember { mutableStateOf<String?>(null) }
    var pickTypeState by remember { mutableStateOf(false) }
    var busyState by remember { mutableStateOf(false) }
    var errorState by remember { mutableStateOf<String?>(null) }
    var fieldErrsState by remember { mutableStateOf(FormFieldErrors()) }
    val minStart = LeaveRequestForm.minStart(sc, today)
    // Recomputed on every change of type or dates, so the attachment section can appear or vanish
    // while the user edits.
    val level = LeaveJustification.level(typeIdState, types, sc)
    val maxFiles = LeaveJustification.maxFiles(sc, rules)
    val watched = mapOf(
        FormFieldKeys.TYPE_ID to typeIdState,
        FormFieldKeys.START_DATE to startState,
        FormFieldKeys.END_DATE to endState,
        FormFieldKeys.REASON to reasonState,
    )

    // Whether the server schema lets the user edit the field.
    fun ed(sc: ServerFormSchema?, key: String) = LeaveRequestForm.editable(sc, key)

    // The field's error line, from the last local check or server reply.
    @Composable
    fun Err(key: String) = FieldErrorText(fieldErrsState.message(key, watched))

    fun submit() {
        if (repo == null) return
        val r = repo
        // The button is disabled by the same check, but submit also tests it so it cannot run on a
        // schema that forbids it.
        if (!LeaveRequestForm.canSubmit(sc)) return

        val issues = LeaveRequestForm.issues(
            sc, typeIdState, startState, endState, reasonState, minStart,
        ).toMutableMap()
        // The "attachment" key must match the Err("attachment") line under the files section.
        LeaveJustification.issue(
            level, attachmentsState.value.size, maxFiles,
        )?.let { issues["attachment"] = it }
        // Local problems stop here, before any network call, and show both per-field lines and a
        // banner.
        if (issues.isNotEmpty()) {
            fieldErrsState = FormFieldErrors.local(issues, watched)
            errorState = fieldErrsState.banner(FormFieldKeys.LEAVE_REQUEST)
            return
        }

        // Old errors are cleared only once the form passes the local checks.
        busyState = true; errorState = null; fieldErrsState = FormFieldErrors()
        // Snapshot the values this request carries, so server field errors are tied to what was
        // sent rather than to edits made while it runs.
        val sent = watched
        scope.launch {
            try {
                val body = LeaveRequestForm.body(sc, typeIdState, startState, endState, reasonState)
                // The request and its files go in one call.
                val created = if (!LeaveJustification.show(level) || attachmentsState.value.isEmpty()) {
                    r.create(body)
                } else {
                    r.createWithFiles(LeaveRequestForm.fields(body), attachmentsState.value)
                }
                onCreated(created)
            } catch (e: Exception) {
                fieldErrsState = FormFieldErrors.of(e, sent)
                errorState = fieldErrsState.banner(
                    FormFieldKeys.LEAVE_REQUEST, store.errorText(e),
                )
            }
            // Runs after both success and failure, so the button is usable again. onCreated runs
            // first.
            busyState = false
        }
    }

    // Ajout de justificatifs (appareil photo, galerie, fichier), plafonné à maxFiles.
    val picker = rememberFilePicker(true, LeaveJustification.maxKb(sc, rules), LeaveJustification.tokens(sc, rules), onError = { pickErrorState = it }) { picked ->
        pickErrorState = null
        attachmentsState.value = (attachmentsState.value + picked).take(maxFiles)
    }
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.cardBackground) {
        Text("New leave", style = KrmTheme.headingFont, modifier = Modifier.padding(horizontal = 16.dp))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            KrmPickerRow(
                label = "Leave type",
                value = types.firstOrNull { it.id == typeIdState }?.name,
                enabled = ed(sc, FormFieldKeys.TYPE_ID),
            ) { pickTypeState = true }
            Err(FormFieldKeys.TYPE_ID)
            KrmPickerRow("From", startState.ifBlank { null }?.let { leaveFmtDate(it) }, enabled = ed(sc, FormFieldKeys.START_DATE)) {
                pickingState = "start"
            }
            Err(FormFieldKeys.START_DATE)
            // The end date cannot precede the start. A blank start sets no lower bound.
            KrmPickerRow("To", endState.ifBlank { null }?.let { leaveFmtDate(it) }, enabled = ed(sc, FormFieldKeys.END_DATE)) {
                pickingState = "end"
            }
            Err(FormFieldKeys.END_DATE)
            KrmTextField(
                value = reasonState, onValueChange = { reasonState = it }, singleLine = false, placeholder = "Reason (optional)",
                enabled = ed(sc, FormFieldKeys.REASON),
            )
            Err(FormFieldKeys.REASON)

            // Attachments are offered only when the justification level asks for them.
            if (LeaveJustification.show(level)) {
                PickedFilesField(
                    "Justificatif",
                    attachmentsState.value,
                    picker,
                    { f -> attachmentsState.value = attachmentsState.value - f },
                    canAddMore = attachmentsState.value.size < maxFiles,
                )
                FieldErrorText(pickErrorState)
                Err("attachment")
            }
            errorState?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(4.dp))
            KrmPrimaryButton(
                text = "Submit",
                loading = busyState,
                enabled = LeaveRequestForm.canSubmit(sc),
                onClick = { submit() },
            )
        }
    }

    if (pickTypeState) {
        KrmSearchPickerSheet(
            title = "Leave type",
            items = types.map { KrmPickerItem(it.id, it.name ?: "") },
            selected = typeIdState,
            onDismiss = { pickTypeState = false },
        ) {
            typeIdState = it
            pickTypeState = false
        }
    }

    pickingState?.let { which ->
        KrmDatePickerDialog(
            initial = (if (which == "start") startState else endState).takeIf { it.isNotBlank() },
            onDismiss = { pickingState = null },
        ) { picked ->
            pickingState = null
            // A dismissed pick gives null, which clears the field to blank rather than keeping the
            // old date.
            val v = picked ?: ""
            if (which == "start") {
                startState = v
                // Keep the end date from falling before the new start.
                if (v.isNotBlank() && (endState.isBlank() || endState < v)) endState = v
            } else endState = v
        }
    }
}
