/*
 * Loads pages of tickets and drives the bottom-sheet form that creates a ticket. loadTickets fills
 * a set of MutableState holders owned by the caller, and onTicketCreated closes the sheet and then
 * either opens the new ticket or reloads page one through loadTickets. TicketNewSheet keeps each
 * field as remembered state and loads the server form schema, the ticket metadata, customer hits
 * and contacts in background effects. A Jules prefill seeds the fields first and a later Jules
 * fill can overwrite them, while the touched flags stop schema defaults from replacing a priority
 * or type that is already chosen. On submit every state holder goes to submitTicket, which runs
 * the create call on the sheet's scope and reports back through onCreated.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.forms.ServerForms
import com.renmefen.mobile.ui.shell.JulesCreatePrefill
import com.renmefen.mobile.ui.shell.JulesCustomerMatch
import com.renmefen.mobile.ui.shell.JulesCustomerResolution
import com.renmefen.mobile.ui.shell.JulesFormField
import com.renmefen.mobile.ui.shell.JulesFillField
import com.renmefen.mobile.ui.shell.JulesCustomerCandidate
import com.renmefen.mobile.ui.shell.JulesPrefillBanner
import com.renmefen.mobile.ui.shell.JulesScreenDecl
import com.renmefen.mobile.ui.shell.JulesScreenForm
import com.renmefen.mobile.ui.shell.JulesScreenLogic
import com.renmefen.mobile.ui.shell.KrmJulesScreen
import com.renmefen.mobile.ui.shell.KrmJulesSheetButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.shell.JulesCreateForm

// Fetches one page of tickets into the screen state; with append the page is added to the
// current list, dropping entries whose route key is already shown.
internal suspend fun loadTickets(
    repo: TicketRepository?,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<TicketItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    priority: MutableState<String>,
    query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
    target: Int = 1,
    append: Boolean = false,
) {
    // Without a session-backed repository nothing is fetched, and every flag and list keeps its
    // current value.
    if (repo == null) return
    // A reload shows the full-screen loading state only while the list is empty, so refreshing a
    // filled list keeps its rows visible. An append uses the separate loadingMore flag so that the
    // main spinner stays off.
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    // The old message is cleared first so that a past failure does not stay above a fresh result.
    error.value = null
    try {
        // A blank status or priority filter, and a query that is empty after trimming, go out as
        // null. For example, a query of "  " becomes null rather than an empty search term. Page
        // size comes from runtime settings and the extra list parameters come from the list
        // controls.
        val res = repo.list(
            status.value.ifEmpty { null }, priority.value.ifEmpty { null },
            query.value.trim().ifEmpty { null }, target,
            store.runtime.pageSizeOrDefault, lc.params(),
        )
        // A null item list counts as empty, so a reload with no items payload clears the visible
        // list.
        val mapped = res.items ?: emptyList()
        // Facets, sort options, meta and summary are taken only on a fresh load, so appending
        // later pages does not reset the list controls.
        if (!append) lc.absorb(res.facets, res.sortOptions, res.meta, res.summary)
        // Per-list permissions are likewise refreshed only on a fresh load.
        if (!append) listCan.value = res.can ?: emptyMap()
        // With shown keys [a, b] and an appended page [b, c], the result is [a, b, c]. distinctBy
        // keeps the first occurrence, so rows already on screen keep their position and data.
        items.value = if (append) (items.value + mapped).distinctBy { it.routeKey } else mapped
        // With no meta, both page and lastPage fall back to the requested page, so the state reads
        // as being on its last page.
        page.value = res.meta?.currentPage ?: target
        lastPage.value = res.meta?.lastPage ?: target
        // total stays null when the server sends no meta, which tells the UI the count is unknown
        // rather than zero.
        total.value = res.meta?.total
    } catch (e: Exception) {
        // Cancellation has to propagate, otherwise a cancelled load would show up as an error
        // banner.
        if (e is CancellationException) throw e
        // Any other failure becomes user-facing text, and items and paging state keep their
        // previous values.
        error.value = store.errorText(e)
    }
    // Both flags are cleared after a success or a handled error, whichever one was set.
    loading.value = false
    loadingMore.value = false
}

// Closes the new-ticket form and opens the created ticket, or reloads the list when no id came back.
internal fun onTicketCreated(
    nav: NavController,
    scope: CoroutineScope,
    showNew: MutableState<Boolean>,
    repo: TicketRepository?,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<TicketItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    priority: MutableState<String>,
    query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int?>,
    c: TicketCreated,
) {
    // The sheet is hidden first, so navigation or the reload happens with the form already gone.
    showNew.value = false
    // The route uses the string form of the id, and a null id means there is no ticket to open.
    val id = c.id?.toString()
    if (id != null) {
        // An id of 42, for example, navigates to "tickets/42".
        nav.navigate("tickets/$id")
    } else {
        // The defaults target = 1 and append = false restart the list on page one with the current
        // filters. The coroutine belongs to the caller's scope and ends with it.
        scope.launch { loadTickets(repo, store, lc, loadingMore, items, loading, error, status, priority, query, listCan, page, lastPage, total) }
    }
}

/**
 * Form for a new ticket. The server schema, when present, governs labels, options, editability and
 * validation, and built-in defaults apply while it is absent.
 */
@Composable
fun TicketNewSheet(
  onDismiss: () -> Unit,
  onCreated: (TicketCreated) -> Unit,
  serverCanSearchCustomers: Boolean? = null,
  serverCanSearchContacts: Boolean? = null,
  julesPrefill: JulesCreatePrefill? = null,
  julesNote: String? = null,
) {
  // The auth store supplies the session, permissions, runtime settings and error text used
  // throughout the form.
  val store = LocalAuthStore.current
  val scope = rememberCoroutineScope()
  // The repository is rebuilt only when the session changes. It is null without a session, and
  // each network effect below then returns at once.
  val repo = remember(store.session) { store.session?.let { TicketRepository(it) } }

  // remember has no key, so the Jules prefill seeds the fields only once. A different julesPrefill
  // passed on a later recomposition does not reset them.
  val subject = remember { mutableStateOf(julesPrefill?.title ?: "") }
  val description = remember { mutableStateOf(julesPrefill?.description ?: "") }
  // Schéma de formulaire serveur : cache d'abord, hydratation en fond.
  val schema = remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, "ticket", "create")) }
  // Un brouillon Jules gagne sur le défaut du schéma ; repli local sinon.
  val priority = remember {
    // Precedence is the Jules value, then the cached schema default, then "normal". For example,
    // with no prefill and a cached default of "high" the field starts at "high", and with no
    // cached schema it starts at "normal".
    mutableStateOf(
      julesPrefill?.priority ?: schema.value?.default("priority") ?: "normal",
    )
  }
  // Type follows the same order and falls back to "question".
  val type = remember {
    mutableStateOf(
      julesPrefill?.ticketType ?: schema.value?.default("type") ?: "question",
    )
  }
  // The flag starts true when Jules supplied a priority, so the schema default applied after
  // hydration cannot overwrite it.
  val priorityTouched = remember { mutableStateOf(julesPrefill?.priority != null) }
  // Same protection for the type chosen by Jules.
  val typeTouched = remember { mutableStateOf(julesPrefill?.ticketType != null) }
  // saving feeds canSave, so the button is disabled while a create request is running.
  val saving = remember { mutableStateOf(false) }
  // forbidden is set only after the server rejects a create with FORBIDDEN, and it then keeps the
  // form from being saved.
  val forbidden = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // Server-side field errors, replaced on each submit attempt.
  val serverErrors = remember { mutableStateOf(FormFieldErrors()) }

  // Hydratation du schéma ; ses défauts ne remplacent pas une valeur déjà choisie.
  LaunchedEffect(Unit) {
    // Without a session the cached schema, which may be null, stays in place.
    val sess = store.session ?: return@LaunchedEffect
    // The capability check is passed to the loader together with the session.
    val cap = ServerForms.capability("ticket")
    // A null load result returns early, so a failed hydration keeps the cached schema instead of
    // clearing it.
    schema.value = ServerFormSchemaStore.load(
      sess, "ticket", "create", store.hasCapability(cap),
    ) ?: return@LaunchedEffect
    // Only a field the user or Jules has not touched takes the default from the freshly loaded
    // schema.
    if (!priorityTouched.value) schema.value?.default("priority")?.let { priority.value = it }
    if (!typeTouched.value) schema.value?.default("type")?.let { type.value = it }
  }

  // Métamodèle : services, catégories et SLA.
  val meta = remember { mutableStateOf<TicketMeta?>(null) }

  // Department, category and SLA selections start empty, and they are sent only when picked.
  val departmentId = remember { mutableStateOf<Long?>(null) }
  val categoryId = remember { mutableStateOf<Long?>(null) }
  val slaId = remember { mutableStateOf<Long?>(null) }
  // Recherche client optionnelle (si le serveur l'autorise).
  val customerId = remember { mutableStateOf<Long?>(null) }
  // customerLabel is only for display; the id is what gets submitted.
  val customerLabel = remember { mutableStateOf<String?>(null) }
  // Text typed into the customer search field, which drives the debounced search effect.
  val custQuery = remember { mutableStateOf("") }
  // Current search hits. The list is emptied when the query is shorter than two characters or a
  // customer is picked.
  val custHits = remember { mutableStateOf<List<TicketCustomerHit>>(emptyList()) }

  // Capacités : le serveur est la source de vérité, la permission locale sert de repli.
  // Un champ client non éditable dans le schéma coupe aussi la recherche.
  val canSearchCustomers = CanRule.resolve(
    meta.value?.can?.get("search_customers")
      ?: schema.value?.lookupAllowed("customer_id")
      ?: serverCanSearchCustomers,
    store.can("ticketing.manage"),
  ) && schema.value?.isEditable("customer_id") != false
  // For each capability the order is metadata, then schema lookup, then the caller's argument.
  // Contacts fall back to a local grant of true, while customers fall back to the ticketing.manage
  // permission.
  val canSearchContacts = CanRule.resolve(
    meta.value?.can?.get("search_contacts") ?: schema.value?.lookupAllowed("contact_id") ?: serverCanSearchContacts,
    true,
  )

  // Contacts du client choisi.
  val contacts = remember { mutableStateOf<List<TicketCustomerContact>>(emptyList()) }
  // Shows a loading line in place of the contact picker while contacts are being fetched.
  val contactsLoading = remember { mutableStateOf(false) }
  // The chosen contact id, which is cleared whenever the customer changes.
  val contactId = remember { mutableStateOf<Long?>(null) }
  // Requester fields start from the Jules prefill and are otherwise empty, which means optional.
  val reqName = remember { mutableStateOf(julesPrefill?.requesterName ?: "") }
  val reqEmail = remember { mutableStateOf(julesPrefill?.requesterEmail ?: "") }
  val reqPhone = remember { mutableStateOf(julesPrefill?.requesterPhone ?: "") }
  // SLA : réservé à ticketing.update avec la capacité tickets.write.
  val canSetSla = store.can("ticketing.update") && store.hasCapabilityOrUnknown("tickets.write")

  // Metadata loads once per repository. If it fails, meta stays null and the classification lists
  // depend on the schema alone.
  LaunchedEffect(repo) {
    val r = repo ?: return@LaunchedEffect
    meta.value = try {
      r.meta()
    } catch (e: Exception) {
      null
    }
  }

  // Contacts chargés dès qu'un client est choisi, si la recherche de contacts est permise.
  LaunchedEffect(customerId.value, canSearchContacts) {
    // The effect restarts when the customer or the contact permission changes, which cancels any
    // fetch still running.
    val r = repo ?: return@LaunchedEffect
    val cid = customerId.value
    // Contacts are cleared before the guard, so clearing or changing the customer never leaves the
    // previous customer's contacts on screen.
    contacts.value = emptyList()
    if (cid == null || !canSearchContacts) return@LaunchedEffect
    contactsLoading.value = true
    // A failed fetch gives an empty list, which the UI shows as "no active contact".
    contacts.value = runCatching { r.customerContacts(cid.toString()) }.getOrDefault(emptyList())
    contactsLoading.value = false
  }

  // Because the effect is keyed on the query text, each keystroke cancels the previous run during
  // its delay. Only the text that stays unchanged for the whole debounce reaches the server.
  LaunchedEffect(custQuery.value) {
    val r = repo ?: return@LaunchedEffect
    val q = custQuery.value.trim()
    // For example, "a" clears the hits with no request, while "ab" searches after the debounce.
    if (q.length < 2) {
      custHits.value = emptyList(); return@LaunchedEffect
    }
    delay(store.runtime.searchDebounce) // debounce léger pour ne pas spammer le serveur
    custHits.value = try {
      r.searchCustomers(q)
    } catch (e: Exception) {
      // Cancellation from a newer keystroke is rethrown so it does not turn into an error banner.
      if (e is CancellationException) throw e
      // A real failure shows a banner and empties the hit list.
      error.value = store.errorText(e); emptyList()
    }
  }

  // Rapprochement du client proposé par Jules ; un client déjà choisi n'est jamais remplacé.
  val julesCustomerNote = remember { mutableStateOf<String?>(null) }
  // The prefill and banner are copied into local state so that a Jules fill can clear them without
  // changing the caller's arguments.
  val julesActive = remember { mutableStateOf(julesPrefill) }
  val julesBanner = remember { mutableStateOf(julesNote) }
  // Matching runs again when the repository, the active prefill or the customer-search permission
  // changes.
  LaunchedEffect(repo, julesActive.value, canSearchCustomers) {
    val r = repo ?: return@LaunchedEffect
    val prefill = julesActive.value ?: return@LaunchedEffect
    val ref = prefill.customer ?: return@LaunchedEffect
    // The customer id is checked before matching, so a customer the user picked is not replaced.
    if (customerId.value != null) return@LaunchedEffect // l'utilisateur a déjà choisi
    // Without permission no search is made, and the note tells the user that the suggested
    // customer was not carried over.
    if (!canSearchCustomers) {
      julesCustomerNote.value = "Client « ${ref.shown} » non reporté : votre compte ne peut pas choisir le client d'un ticket."
      return@LaunchedEffect
    }
    // The matcher gets a search function and receives the server hits converted to candidates of
    // id, uuid and name.
    val resolution = JulesCustomerMatch.run(ref) { q -> r.searchCustomers(q).map { JulesCustomerCandidate(it.id, it.uuid, it.name) } }
    // The id is checked again because the user may have picked a customer while the search was
    // suspended.
    if (resolution is JulesCustomerResolution.Matched && customerId.value == null) {
      customerId.value = resolution.candidate.id
      customerLabel.value = resolution.candidate.name
    }
    // A note is set for whatever outcome the matcher returns, including a successful match.
    julesCustomerNote.value = JulesCustomerMatch.note(resolution, ref)
  }

  // The schema is read once per composition so that validation, labels and the submit call all use
  // the same snapshot.
  val sc = schema.value
  // Only the text and choice fields are listed here, and they are used for validation and for
  // building labels.
  val ticketValues = mapOf(
    "subject" to subject.value,
    "description" to description.value,
    "priority" to priority.value,
    "type" to type.value,
    "requester_name" to reqName.value,
    "requester_email" to reqEmail.value,
    "requester_phone" to reqPhone.value,
  )
  // Without a schema there are no local field errors and canSave falls back to its simpler rule.
  val fieldErrors = sc?.validate(ticketValues) ?: emptyMap()
  // Sans schéma : sujet et description suffisent ; avec schéma : le serveur décide.
  val canSave =
    if (sc == null) subject.value.isNotBlank() && description.value.isNotBlank() && !saving.value && !forbidden.value
    else fieldErrors.isEmpty() && sc.canSubmit && !saving.value && !forbidden.value
  // The id fields are added so that server errors can be matched against everything the user can
  // change.
  val watchedValues = ticketValues + mapOf(
    "department_id" to departmentId.value,
    "category_id" to categoryId.value,
    "customer_id" to customerId.value,
    "contact_id" to contactId.value,
  )

  // Declares the form to the Jules shell. The customer field is declared only when customer search
  // is allowed, and onJulesFill skips undeclared names, so Jules cannot set a customer otherwise.
  val julesForm = JulesScreenForm(
    title = "Nouveau ticket",
    fields = listOf(
      JulesFormField("subject", "Objet", "text", subject.value),
      JulesFormField("description", "Description", "textarea", description.value),
      JulesFormField("priority", "Priorité", "select", priority.value, JulesCreatePrefill.TICKET_PRIORITIES),
      JulesFormField("type", "Type", "select", type.value, listOf("question", "incident", "problem", "feature_request", "task")),
      *if (canSearchCustomers) {
        // The customer field is declared as a search field whose value is the id in text form,
        // empty when no customer is chosen.
        arrayOf(
          JulesFormField("customer_id", JulesScreenLogic.customerLabel(customerLabel.value), "search", customerId.value?.toString().orEmpty()),
        )
      } else {
        // The empty array spreads to no field at all.
        emptyArray()
      },
      JulesFormField("requester_name", "Demandeur", "text", reqName.value),
      JulesFormField("requester_email", "E-mail du demandeur", "email", reqEmail.value),
      JulesFormField("requester_phone", "Téléphone du demandeur", "tel", reqPhone.value),
    ),
  )
  // Valeurs remplies par Jules : appliquées aux champs du formulaire déclaré.
  val onJulesFill: (List<JulesFillField>) -> Unit = remember(julesForm) {
    { fills ->
      for (f in fills) {
        // Fills for undeclared fields and fills with a null value are skipped.
        if (julesForm.fields.none { it.name == f.name } || f.value == null) continue
        // Each declared name is mapped to its state holder. Priority and type also set their
        // touched flags so that schema hydration cannot override them.
        when (f.name) {
          "subject" -> subject.value = f.value
          "description" -> description.value = f.value
          "priority" -> { priority.value = f.value; priorityTouched.value = true }
          "type" -> { type.value = f.value; typeTouched.value = true }
          "requester_name" -> reqName.value = f.value
          "requester_email" -> reqEmail.value = f.value
          "requester_phone" -> reqPhone.value = f.value
          "customer_id" -> f.value.toLongOrNull()?.let {
            // A different customer drops the contact and label, since they belonged to the
            // previous customer. A non-numeric value is ignored by toLongOrNull.
            if (it != customerId.value) { contactId.value = null; customerLabel.value = null }
            customerId.value = it
          }
        }
      }
      // Clearing the active prefill after any fill keeps the matching effect from resolving the
      // old suggested customer again. It also hides the banner and its note.
      julesActive.value = null
      julesBanner.value = null
      julesCustomerNote.value = null
    }
  }
  // Registers this form with the Jules shell, and fills come back through onJulesFill.
  KrmJulesScreen("ticketing", "new", "Nouveau ticket", JulesScreenDecl(form = julesForm), true, onFill = onJulesFill)

  // skipPartiallyExpanded makes the sheet open fully, so the long form is not cut off at a
  // half-height stop.
  val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  KrmModalBottomSheet(onDismiss, sheet, KrmTheme.pageBackground) {
    // Navigation-bar and IME padding keep the bottom of the form above the system bars and the
    // keyboard.
    Column(
      Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 8.dp),
    ) {
      // The header stays fixed while the body below scrolls.
      Row(
        Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Nouveau ticket", Modifier.weight(1f),
          color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold),
        )
        KrmJulesSheetButton()
        IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
      }
      // The body scrolls on its own, so the header row stays visible.
      Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
      ) {
        // Erreur locale tant que le champ est rempli, sinon erreur renvoyée par le serveur.
        @Composable
        fun FieldError(key: String, value: String) {
          // A local validation error shows only while the field has content. Otherwise the server
          // error for that key shows. Chip and picker fields pass "", so only their server errors
          // ever appear. For example, a filled subject with a local error shows that error, and a
          // blank subject shows whatever the server reported.
          val message = fieldErrors[key]?.takeIf { !value.isBlank() } ?: ticketNewSheetServerErr(watchedValues, serverErrors, key)
          if (message != null) {
            Text(message, color = KrmTheme.danger, style = KrmTheme.captionFont)
          }
        }

        // The Jules banner also carries the customer-match note.
        julesBanner.value?.let { JulesPrefillBanner(it, julesCustomerNote.value) }
        error.value?.let { KrmErrorBanner(it) }

        // The lock notice appears only after the server has answered FORBIDDEN.
        if (forbidden.value) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
            Text(
              "Votre compte n'a pas le droit de créer des tickets.",
              style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
            )
          }
        }
        // The schema warning is hidden when forbidden is set, so the user does not see two
        // refusals at once.
        if (sc != null && !sc.canSubmit && !forbidden.value) {
          Text(
            "Votre compte ne permet pas d'enregistrer ce ticket.",
            style = KrmTheme.captionFont, color = KrmTheme.warning,
          )
        }

        // The clip helper receives the schema, the key, the old value and the new value, and its
        // result is what gets stored.
        KrmTextField(label = ticketNewSheetLbl(sc, ticketValues, "subject", "Objet"), value = subject.value,
          onValueChange = { subject.value = ticketNewSheetClip(sc, "subject", subject.value, it) },
          placeholder = "Ex. Impossible de se connecter",
          imeAction = ImeAction.Next, capitalization = KeyboardCapitalization.Sentences,
          enabled = ticketNewSheetEditable(sc, "subject"))
        FieldError("subject", subject.value)

        KrmTextField(label = ticketNewSheetLbl(sc, ticketValues, "description", "Description"), value = description.value,
          onValueChange = { description.value = ticketNewSheetClip(sc, "description", description.value, it) },
          placeholder = "Décrivez la demande ou le problème…", singleLine = false, maxLines = 4,
          capitalization = KeyboardCapitalization.Sentences,
          enabled = ticketNewSheetEditable(sc, "description"))
        FieldError("description", description.value)

        // The label comes from the schema with a local fallback, and it also receives the current
        // values.
        KrmSectionLabel(ticketNewSheetLbl(sc, ticketValues, "priority", "Priorité"), Modifier.padding(0.dp))
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .alpha(if (ticketNewSheetEditable(sc, "priority")) 1f else .5f),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Options come from the schema, with TICKET_CREATE_PRIORITIES as the fallback for the
          // schema call and for when there is no schema.
          for ((code, label) in sc?.options("priority", TICKET_CREATE_PRIORITIES) ?: TICKET_CREATE_PRIORITIES) {
            KrmChip(
              label = label,
              selected = priority.value == code,
              onClick = { if (ticketNewSheetEditable(sc, "priority")) {
                priority.value = code
                // A manual pick marks priority as touched, so a later schema default cannot
                // replace it.
                priorityTouched.value = true
              } },
            )
          }
        }
        // Only a server error can appear here.
        FieldError("priority", "")

        KrmSectionLabel(ticketNewSheetLbl(sc, ticketValues, "type", "Type"), Modifier.padding(0.dp))
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .alpha(if (ticketNewSheetEditable(sc, "type")) 1f else .5f),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Type options fall back to TICKET_TYPES.
          for ((code, label) in sc?.options("type", TICKET_TYPES) ?: TICKET_TYPES) {
            KrmChip(
              label = label,
              selected = type.value == code,
              onClick = { if (ticketNewSheetEditable(sc, "type")) {
                type.value = code
                typeTouched.value = true
              } },
            )
          }
        }
        FieldError("type", "")

        // Service / Catégorie / SLA optionnels, chacun gouverné par le schéma.
        val m = meta.value
        // The lists come from the schema and the metadata together, so either can be absent.
        val departmentList = TicketFormRefs.departments(sc, m)
        val categoryList = TicketFormRefs.categories(sc, m)
        // Visible categories are filtered by the chosen department.
        val categoryVisible = TicketFormRefs.categoriesFor(categoryList, departmentId.value)
        // Without the SLA permission and capability the list is empty, which hides the SLA picker.
        val slaList = if (canSetSla) TicketFormRefs.slas(sc, m) else emptyList()
        // The section heading appears only when at least one list has entries.
        if (departmentList.isNotEmpty() || categoryVisible.isNotEmpty() || slaList.isNotEmpty()) {
          KrmSectionLabel("Classement", Modifier.padding(0.dp))
          if (departmentList.isNotEmpty()) {
            // Ids are passed as strings and turned back into Long on pick. A null pick clears the
            // field.
            PickRow(
              ticketNewSheetLbl(sc, ticketValues, "department_id", "Service"),
              departmentId.value?.toString(),
              departmentList.map { it.id.toString() to it.label },
              true,
              enabled = ticketNewSheetEditable(sc, "department_id"),
              onPick = { value ->
                departmentId.value = value?.toLongOrNull()
                // Une catégorie d'un autre service est effacée, si elle est éditable.
                val categoryDepartment = TicketFormRefs.departmentOf(categoryList, categoryId.value)
                if (departmentId.value != null && categoryDepartment != null &&
                  categoryDepartment != departmentId.value && ticketNewSheetEditable(sc, "category_id")
                ) categoryId.value = null
              },
            )
            // Only a server error can appear here.
            FieldError("department_id", "")
          }
          if (categoryVisible.isNotEmpty()) {
            // Only the categories of the chosen department are offered, or all of them when no
            // department is chosen.
            PickRow(
              ticketNewSheetLbl(sc, ticketValues, "category_id", "Catégorie"),
              categoryId.value?.toString(),
              categoryVisible.map { it.id.toString() to it.label },
              true,
              enabled = ticketNewSheetEditable(sc, "category_id"),
              onPick = { value ->
                categoryId.value = value?.toLongOrNull()
                // Si aucun service n'était choisi, la catégorie le fixe — sauf service non éditable.
                val department = TicketFormRefs.departmentOf(categoryList, categoryId.value)
                if (department != null && departmentId.value == null &&
                  ticketNewSheetEditable(sc, "department_id")
                ) departmentId.value = department
                // La priorité par défaut de la catégorie — mais jamais une valeur
                // hors du formulaire serveur, ni un champ non éditable.
                m?.categories.orEmpty().firstOrNull { it.id == categoryId.value }?.defaultPriority?.let { dp ->
                  val allowed = ticketNewSheetEditable(sc, "priority") &&
                    (sc?.options("priority", TICKET_CREATE_PRIORITIES) ?: TICKET_CREATE_PRIORITIES).any { it.first == dp }
                  // A category's default priority is applied only when priority is editable and is
                  // among the allowed codes. For example, with options [low, normal, high] a
                  // default of "urgent" leaves priority unchanged.
                  if (allowed) { priority.value = dp; priorityTouched.value = true }
                }
              },
            )
            FieldError("category_id", "")
          }
          // SLA (optionnel).
          if (slaList.isNotEmpty()) {
            // The SLA is not part of the create body; submitTicket applies it afterwards.
            PickRow(
              ticketNewSheetLbl(sc, ticketValues, "sla_id", "Délais garantis"),
              slaId.value?.toString(),
              slaList.map { it.id.toString() to it.label },
              true,
              enabled = ticketNewSheetEditable(sc, "sla_id"),
              onPick = { value -> slaId.value = value?.toLongOrNull() },
            )
          }
        }

        // Client (optionnel) — recherche serveur si autorisée.
        if (canSearchCustomers) {
          // The customer block appears only when customer search is allowed, which matches the
          // Jules field declaration above.
          KrmSectionLabel(ticketNewSheetLbl(sc, ticketValues, "customer_id", "Client"), Modifier.padding(0.dp))
          Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank label falls back to "Aucun client".
            Text(
              customerLabel.value?.takeIf { it.isNotBlank() } ?: "Aucun client",
              style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f),
            )
            if (customerId.value != null) {
              // Removing the customer also clears the contact and the requester fields filled from
              // it.
              TextButton(onClick = {
                // Changer de client entraîne l'effacement du contact
                ticketNewSheetClearContact(contactId, reqName, reqEmail, reqPhone)
                customerId.value = null; customerLabel.value = null
              }) { Text("Changer") }
            }
          }
          FieldError("customer_id", "")
          // Each edit restarts the debounced search effect.
          KrmTextField(label = "Rechercher un client", value = custQuery.value,
            onValueChange = { custQuery.value = it },
            placeholder = "Société, nom, e-mail, code…")
          // Each hit is a tappable card.
          custHits.value.forEach { c ->
            Column(
              Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(KrmTheme.cardBackground)
                .clickable {
                  // Nouveau client => on efface le contact obsolète de l'ancien client
                  if (customerId.value != c.id) ticketNewSheetClearContact(contactId, reqName, reqEmail, reqPhone)
                  // The label prefers the name and falls back to the email. Clearing the query
                  // restarts the search effect, which also empties the hits.
                  customerId.value = c.id; customerLabel.value = c.name ?: c.email
                  custQuery.value = ""; custHits.value = emptyList()
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
              // A hit without a name shows its id.
              Text(c.name?.takeIf { it.isNotBlank() } ?: "Client #${c.id}", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900)
              c.email?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            }
          }

          // Contact du client, si la recherche de contacts est permise.
          if (customerId.value != null && canSearchContacts) {
            // There are three states: loading, no contacts, or the picker.
            if (contactsLoading.value) {
              Text("Chargement des contacts…", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
            } else if (contacts.value.isEmpty()) {
              Text("Aucun contact actif pour ce client.", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted)
            } else {
              Text("Contact demandeur", style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
              // The picker filters on name, job title, email and phone, and marks a primary
              // contact as a favourite.
              TicketBubblePicker(
                items = contacts.value,
                label = { it.name?.takeIf { n -> n.isNotBlank() } ?: it.email?.takeIf { e -> e.isNotBlank() } ?: "Contact #${it.id}" },
                selected = { it.id == contactId.value },
                onPick = { c -> ticketNewSheetPickContact(contactId, reqName, reqEmail, reqPhone, c) },
                meta = { it.jobTitle?.takeIf { t -> t.isNotBlank() } },
                favorite = { it.isPrimary == true },
                query = { c -> listOfNotNull(c.name, c.jobTitle, c.email, c.phone).joinToString(" ") },
                searchPlaceholder = "Filtrer les contacts…",
              )
              // Only a server error can appear here.
              FieldError("contact_id", "")
            }
          }
        }

        // Identité du demandeur (facultative).
        KrmSectionLabel("Demandeur", Modifier.padding(0.dp))
        // The requester fields are optional and are sent as null when blank.
        KrmTextField(label = ticketNewSheetLbl(sc, ticketValues, "requester_name", "Nom"), value = reqName.value,
          onValueChange = { reqName.value = ticketNewSheetClip(sc, "requester_name", reqName.value, it) },
          placeholder = "Facultatif",
          capitalization = KeyboardCapitalization.Words,
          enabled = ticketNewSheetEditable(sc, "requester_name"))
        FieldError("requester_name", reqName.value)
        // The email keyboard type affects only the keyboard; the value is still checked by the
        // schema validation.
        KrmTextField(label = ticketNewSheetLbl(sc, ticketValues, "requester_email", "Email"), value = reqEmail.value,
          onValueChange = { reqEmail.value = ticketNewSheetClip(sc, "requester_email", reqEmail.value, it) },
          placeholder = "Facultatif", keyboardType = KeyboardType.Email,
          enabled = ticketNewSheetEditable(sc, "requester_email"))
        FieldError("requester_email", reqEmail.value)
        // The phone keyboard type likewise only changes the keyboard.
        KrmTextField(label = ticketNewSheetLbl(sc, ticketValues, "requester_phone", "Téléphone"), value = reqPhone.value,
          onValueChange = { reqPhone.value = ticketNewSheetClip(sc, "requester_phone", reqPhone.value, it) },
          placeholder = "Facultatif", keyboardType = KeyboardType.Phone,
          enabled = ticketNewSheetEditable(sc, "requester_phone"))
        FieldError("requester_phone", reqPhone.value)

        // Statut initial annoncé par le schéma.
        val createdStatus = TicketFormRefs.createdStatusLabel(sc)
        // Only an empty requester changes the message, and it then depends on whether a customer
        // is chosen.
        val noRequester = reqName.value.isBlank() && reqPhone.value.isBlank() && reqEmail.value.isBlank()
        Text(
          if (noRequester) {
            // The status label comes from the schema.
            if (customerId.value != null) "Le ticket est créé au statut « $createdStatus » ; le client en est le demandeur."
            else "Le ticket est créé au statut « $createdStatus » et rattaché à votre compte comme demandeur."
          } else {
            "Le ticket est créé au statut « $createdStatus » avec le demandeur saisi ci-dessus."
          },
          style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
        )

        // The button reads canSave, which already includes saving and forbidden, so a second tap
        // during a save does nothing.
        KrmPrimaryButton(
          text = if (saving.value) "Création…" else "Créer le ticket",
          icon = Icons.Filled.Add,
          loading = saving.value,
          enabled = canSave,
          onClick = {
            submitTicket(
              repo, canSave, scope, sc, onCreated, watchedValues, store,
              saving, error, serverErrors, subject, description, priority, type,
              customerId, departmentId, categoryId, contactId, reqName, reqEmail, reqPhone, slaId, forbidden,
            )
          },
        )
        // A bottom spacer gives the last button room above the sheet edge.
        Spacer(Modifier.height(16.dp))
      }
    }
  }
}

// Creates the ticket from the form state; errors are mapped to field errors and a banner message.
internal fun submitTicket(
    repo: TicketRepository?,
    canSave: Boolean,
    scope: CoroutineScope,
    schema: ServerFormSchema?,
    onCreated: (TicketCreated) -> Unit,
    watchedValues: Map<String, Any?>,
    store: AuthStore,
    savingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    serverErrorsDelegate: MutableState<FormFieldErrors>,
    subjectDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    priorityDelegate: MutableState<String>,
    typeDelegate: MutableState<String>,
    customerIdDelegate: MutableState<Long?>,
    departmentIdDelegate: MutableState<Long?>,
    categoryIdDelegate: MutableState<Long?>,
    contactIdDelegate: MutableState<Long?>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
    slaIdDelegate: MutableState<Long?>,
    forbiddenDelegate: MutableState<Boolean>,
) {
    // The canSave value passed in is checked again here, so a call made while the form is invalid
    // launches nothing.
    if (repo == null || !canSave) return
    // The work runs on the sheet's scope, so closing the sheet cancels it.
    scope.launch {
        // Errors from the previous attempt are cleared before the request so that stale messages
        // do not remain.
        savingDelegate.value = true
        errorDelegate.value = null
        serverErrorsDelegate.value = FormFieldErrors()
        try {
            // Text is trimmed, blank requester fields become null, and the schema-aware builder
            // produces the final body.
            val body =
                TicketFormRefs.createBody(
                    schema,
                    TicketCreateBody(
                        subjectDelegate.value.trim(),
                        descriptionDelegate.value.trim(),
                        priorityDelegate.value,
                        typeDelegate.value,
                        customerIdDelegate.value,
                        departmentIdDelegate.value,
                        categoryIdDelegate.value,
                        contactIdDelegate.value,
                        reqNameDelegate.value.trim().ifBlank { null },
                        reqEmailDelegate.value.trim().ifBlank { null },
                        reqPhoneDelegate.value.trim().ifBlank { null },
                    ),
                )
            // The SLA is not in the create body; it is applied below once an id exists.
            val created = repo.create(body)
            // Apply the chosen SLA to the new ticket in a separate update; a failure there is ignored.
            val sla = slaIdDelegate.value
            // The SLA is applied only when one was picked, the schema allows editing it and the
            // server returned an id.
            if (sla != null && ticketNewSheetEditable(schema, "sla_id") && created.id != null) {
                runCatching { repo.update(created.id.toString(), mapOf("sla_id" to sla)) }
            }
            // onCreated runs after the SLA attempt, so the caller sees the ticket once that update
            // has been tried.
            onCreated(created)
        } catch (e: Exception) {
            // The FORBIDDEN code sets the flag that disables saving and shows the lock notice.
            if (e is ApiException && e.code == "FORBIDDEN") forbiddenDelegate.value = true
            // Errors are mapped against the form values, so field messages can appear under the
            // matching inputs.
            serverErrorsDelegate.value = FormFieldErrors.of(e, watchedValues)
            // The banner comes from the field errors, with the general error text as the fallback.
            errorDelegate.value = serverErrorsDelegate.value.banner(FormFieldKeys.TICKET_CREATE, store.errorText(e))
        }
        // saving is reset whether the request succeeded or failed.
        savingDelegate.value = false
    }
}

// Fills the new-ticket form from the fields Jules extracted.
private fun applyPrefill(
    julesForm: JulesScreenForm,
    subjectDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    priorityDelegate: MutableState<String>,
    priorityTouchedDelegate: MutableState<Boolean>,
    typeDelegate: MutableState<String>,
    typeTouchedDelegate: MutableState<Boolean>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
    customerIdDelegate: MutableState<Long?>,
    customerLabelDelegate: MutableState<String?>,
    julesCustomerNoteDelegate: MutableState<String?>,
    julesActiveDelegate: MutableState<JulesCreatePrefill?>,
    julesBannerDelegate: MutableState<String?>,
    f: List<JulesFillField>,
) {
    // Builds a ticket-shaped prefill from the raw fill fields.
    val p = JulesCreatePrefill.make(f, JulesCreateForm.Ticket)
    // Only the values Jules provided overwrite fields, and the rest stay as they are.
    p.title?.let { subjectDelegate.value = it }
    p.description?.let { descriptionDelegate.value = it }
    // Priority and type are marked touched so that schema hydration cannot replace them.
    p.priority?.let { priorityDelegate.value = it; priorityTouchedDelegate.value = true }
    p.ticketType?.let { typeDelegate.value = it; typeTouchedDelegate.value = true }
    p.requesterName?.let { reqNameDelegate.value = it }
    p.requesterEmail?.let { reqEmailDelegate.value = it }
    p.requesterPhone?.let { reqPhoneDelegate.value = it }
    // A customer named by Jules clears the current customer selection and note.
    if (p.customer != null) {
        // Clearing the current customer lets customer matching run instead of stopping at an
        // earlier choice.
        customerIdDelegate.value = null
        customerLabelDelegate.value = null
        julesCustomerNoteDelegate.value = null
    }
    // The new prefill restarts any effect keyed on this state, such as the customer matching in
    // the sheet.
    julesActiveDelegate.value = p
    // The banner text is built from the fill fields and the declared form.
    julesBannerDelegate.value = JulesScreenLogic.fillBanner(f, julesForm)
}
