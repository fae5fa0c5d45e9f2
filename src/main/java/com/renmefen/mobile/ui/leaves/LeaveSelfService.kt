/*
 * Shows the signed-in user's own leave requests, with balances, server-side paging,
 * pull-to-refresh, creating new requests, cancelling a request and attaching supporting files. A
 * repository built from the session feeds the local `load`, which fetches one page and either
 * replaces or extends `items` while keeping the whole response in `data` for rules, balances,
 * permissions and paging meta. The state variables drive one LazyColumn that shows a spinner, an
 * error, a "no HR record" message or the list. Three overlays sit outside the list (the request
 * sheet, the attachment-source dialog and the cancel confirmation), and each updates `items` in
 * place by matching the returned leave's id.
 */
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

// Format d'affichage des dates de congé (ex. « lun. 3 mars 2025 »).
private val FR_DATE = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.FRENCH)

/**
 * A null date gives an em dash. Only the first 10 characters are parsed, so "2025-03-03T08:00:00"
 * is read as the date 2025-03-03. Any text that fails to parse is returned unchanged rather than
 * throwing.
 */
fun leaveFmtDate(iso: String?): String {
  if (iso == null) return "—"
  return runCatching { LocalDate.parse(iso.take(10)).format(FR_DATE) }.getOrNull() ?: iso
}

/** « 2 jours ouvrés », « 1 jour ouvré » au singulier. */
fun leaveFmtDays(d: Double?): String {
  // A null count gives an empty string, so callers can concatenate the result without a check.
  if (d == null) return ""
  // Whole values print without decimals (2.0 gives "2"). Other values get one decimal with the
  // French comma (1.5 gives "1,5").
  val n = if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale.FRANCE, "%.1f", d)
  // The plural applies only when the count is strictly above 1, so 1.5 gives "1,5 jours ouvrés"
  // while 1, 0.5 and 0 stay singular.
  return "$n jour${if (d > 1) "s" else ""} ouvré${if (d > 1) "s" else ""}"
}

/**
 * A cancelled leave reuses the "draft" badge key, and a missing status falls back to "pending".
 * Any other status is passed through as the key.
 */
internal fun leaveBadgeKey(status: String?): String =
  if (status == "cancelled") "draft" else (status ?: "pending")

/**
 * Composable screen that owns all list, paging and dialog state; `nav` is accepted but not used in
 * this body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyLeavesScreen(nav: NavController) {
  val store = LocalAuthStore.current
  val scope = rememberCoroutineScope()
  // The repository is rebuilt whenever the session object changes. It is null without a session,
  // and then `load` only clears the spinner.
  val repo = remember(store.session) { store.session?.let { LeaveRepository(it) } }

  // Holds the last successful page response; its rules, balances, `can` map and meta drive the
  // rest of the screen.
  var data by remember { mutableStateOf<LeavesPage?>(null) }
  // The accumulated list across every page loaded so far, which is separate from `data.items`,
  // which holds only the last page.
  var items by remember { mutableStateOf<List<LeaveItem>>(emptyList()) }
  var loading by remember { mutableStateOf(true) }
  var refreshing by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var noEmployee by remember { mutableStateOf(false) }
  var showNew by remember { mutableStateOf(false) }
  // A non-null value opens the cancel confirmation dialog for that leave.
  var toCancel by remember { mutableStateOf<LeaveItem?>(null) }
  // Pagination serveur : numéro de la dernière page chargée.
  var page by remember { mutableStateOf(1) }
  var loadingMore by remember { mutableStateOf(false) }
  // Fichiers justificatifs : appareil photo / galerie / fichier (PDF…).
  val sensitive = rememberSensitiveFileOpener()
  var attachTarget by remember { mutableStateOf<Long?>(null) } // id du congé ciblé
  var attachSource by remember { mutableStateOf(false) } // choix appareil photo / galerie
  // While true, only the card whose id equals `attachTarget` shows as busy.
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
              // Each file is sent in a one-element list. On success, the leave returned by the
              // server replaces the list entry with the same id.
              runCatching { repo.addAttachments(id, listOf(f)) }
                .onSuccess { updated -> items = items.map { if (it.id == updated.id) updated else it } }
                .onFailure { failed.add(f.name ?: "fichier") }
            }
            if (failed.isNotEmpty()) error = "Ajout impossible : ${failed.joinToString(", ")}."
            attachBusy = false
            // The target is cleared only after every file has been tried, which ends the busy
            // indicator on that card.
            attachTarget = null
          }
        }
      },
    )

  // Charge la page [p] : la page 1 remplace la liste, les suivantes s'y ajoutent.
  suspend fun load(p: Int = 1) {
    // Copied into a local value so the null check smart-casts for the call below.
    val r = repo
    if (r == null) { loading = false; return }
    // On failure, `items`, `data` and `page` are left untouched and only `error` is set.
    runCatching { r.mine(p) }.fold({ res ->
      val received = res.items ?: emptyList()
      // For example, after page 1 returns 20 leaves and page 2 returns 20 more, the list holds 40.
      // Requesting page 1 again resets it to 20.
      items = if (p == 1) received else items + received
      // `page` advances only on success, so a failed "Charger plus" retries the same page number.
      error = null; data = res; noEmployee = res.noEmployee == true; page = p
    }, { error = "Impossible de charger vos congés. ${it.message ?: ""}" })
    loading = false
  }
  // Keyed on `repo`, so page 1 loads on first composition and again after a session change.
  LaunchedEffect(repo) { load() }

  // A missing permission counts as allowed. The button below also waits for `data`, so it never
  // shows before the first load.
  val canCreate = data?.can?.get("create") ?: true

  KrmScaffold(
    floatingActionButton = {
      if (!noEmployee && data != null && canCreate) {
        FloatingActionButton(onClick = { showNew = true }, shape = CircleShape, containerColor = krmPrimary, contentColor = Color.White) { Text("+") }
      }
    },
  ) { _ ->
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = { refreshing = true; scope.launch { load(); refreshing = false } }) {
      LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Spacer(Modifier.height(6.dp)) }
        when {
          loading -> item { Row(Modifier.fillMaxWidth().padding(30.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(color = krmPrimary) } }
          error != null -> item { KrmErrorState(error!!, onRetry = { scope.launch { loading = true; load() } }) }
          noEmployee -> item { KrmEmptyState("🌱", "Aucune fiche RH", "Votre compte n'est rattaché à aucune fiche salarié — demandez à votre service RH une fiche liée à votre compte.") }
          else -> {
            // The balance card is added only when the response has at least one balance item.
            data?.balances?.items?.takeIf { it.isNotEmpty() }?.let { b -> item { LeaveBalanceCard("Soldes de congés", b) } }
            if (items.isEmpty()) item { KrmEmptyState("🌴", "Aucun congé", "Vous n'avez pas encore fait de demande de congé.") }
            else {
              // Leave ids serve as LazyColumn keys, so each id must appear only once in `items`.
              items(items, key = { it.id }) { l ->
                LeaveTicketCard(
                  l,
                  files = sensitive,
                  attachBusy = attachBusy && attachTarget == l.id,
                  onAttach = { attachTarget = l.id; attachSource = true },
                  onCancel = { toCancel = l },
                )
              }
              // For example, currentPage 2 and lastPage 5 gives `more` as true. Without meta, the
              // local `page` is compared with 1, so the link shows only if the comparison still
              // holds.
              val more = (data?.meta?.currentPage ?: page) < (data?.meta?.lastPage ?: 1)
              item {
                if (more) {
                  Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.Center) {
                    Text("Charger plus", color = krmPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                      modifier = Modifier.clickable {
                        // This guard stops a second tap from starting another load while one is
                        // already running.
                        if (!loadingMore) {
                          loadingMore = true
                          scope.launch { load(page + 1); loadingMore = false }
                        }
                      }.padding(12.dp))
                  }
                } else {
                  // When the server gives no total, the count of loaded items is shown as the
                  // total.
                  Text("${items.size} congé(s) affiché(s) sur ${data?.meta?.total ?: items.size}.", fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
                }
              }
            }
          }
        }
        // Leaves 90 dp after the last row, beneath the floating button.
        item { Spacer(Modifier.height(90.dp)) }
      }
    }
  }

  // Without data, the sheet gets no types, default rules and the device's current date as the ISO
  // string for today.
  if (showNew) {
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
    // Picking a source closes this dialog but keeps `attachTarget`, so `onPicked` still knows
    // which leave the files belong to. Dismissing it clears the target as well.
    AlertDialog(
      onDismissRequest = { attachSource = false; attachTarget = null },
      confirmButton = {},
      dismissButton = { TextButton(onClick = { attachSource = false; attachTarget = null }) { Text("Annuler") } },
      title = { Text("Ajouter un justificatif") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          KrmSecondaryButton("Prendre une photo", onClick = { attachSource = false; attachFiles.camera() })
          KrmSecondaryButton("Choisir dans la galerie", onClick = { attachSource = false; attachFiles.gallery() })
          KrmSecondaryButton("Choisir un fichier (PDF…)", onClick = { attachSource = false; attachFiles.files() })
        }
      },
    )
  }

  // The leave is captured here, so clearing `toCancel` before the request does not lose the id.
  toCancel?.let { item ->
    AlertDialog(onDismissRequest = { toCancel = null },
      confirmButton = {
        TextButton(onClick = {
          toCancel = null
          scope.launch(ApiCacheBypass) {
            // Without a repository, the confirmation does nothing.
            val r = repo ?: return@launch
            // A successful cancel swaps in the updated leave. A failure sets `error`, which
            // replaces the whole list with the error state.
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
    // The outer column stacks the grey title above a rounded card, and the card is drawn with clip
    // before background so the fill follows the 12 dp corners.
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
            // Builds one row per balance item, in the order the list gives.
            items.forEach { b ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the label column all the width the days text does not use,
                    // so long type names are cut with an ellipsis instead of pushing the figure
                    // off screen.
                    Column(Modifier.weight(1f)) {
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
