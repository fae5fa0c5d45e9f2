/*
 * Shows a full-height bottom sheet for editing an existing ticket and sends only the fields that
 * changed. Each field's state is seeded from the TicketDetail. Option lists come from the server
 * form schema first, then from the fetched reference data, then from built-in constants. Three
 * effects run while the sheet is open: one loads the "update" schema over its cached copy, one
 * fetches the reference data, and one runs a debounced customer search. The edit lock stores the
 * draft and can restore it. Tapping save hands the state objects to saveTicket, which validates,
 * builds a diff map, applies the schema's editability and calls repo.update in the sheet's
 * coroutine scope. PickRow draws each dropdown, and toPairs turns reference options into key/label
 * pairs.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.rememberEditLock
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.forms.ServerForms
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import android.util.Patterns
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.EditLockController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.text.style.TextOverflow
import kotlin.Pair

/** "Modifier le ticket" : feuille d'édition d'un ticket. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketEditSheet(
  repo: TicketRepository?,
  id: String,
  ticket: TicketDetail,
  canSearchCustomers: Boolean,
  onDismiss: () -> Unit,
  onSaved: (TicketDetail) -> Unit,
) {
  // The auth store supplies the session, the capabilities, the search debounce delay and the text
  // of error messages for this sheet.
  val store = LocalAuthStore.current
  // saveTicket launches the update in this scope. rememberCoroutineScope cancels it once the sheet
  // leaves composition.
  val scope = rememberCoroutineScope()

  // HTML detection is keyed on the ticket object. A ticket with an HTML description is edited as
  // plain text, and desc0 is that plain text.
  val descIsHtml = remember(ticket) { ticketIsHtml(ticket.description) }
  val subject0 = ticket.subject.orEmpty()
  // desc0 is the baseline for change detection. An unchanged description is never put in the
  // update map, so HTML formatting survives as long as the user does not touch the field.
  val desc0 = remember(ticket) {
    if (descIsHtml) ticketPlainText(ticket.description) else ticket.description.orEmpty()
  }
  val req0 = ticket.requester
  val tags0 = ticket.tags

  // ── États du formulaire, initialisés depuis le ticket.
  val subjectState = remember { mutableStateOf(subject0) }
  // Each field keeps its MutableState object as well as a delegated var, because saveTicket
  // receives the state objects and reads or writes the same values the sheet renders. These states
  // are remembered without a key, so they keep their values across recompositions even if another
  // ticket is passed in.
  var subject by subjectState
  val descState = remember { mutableStateOf(desc0) }
  var desc by descState
  val priorityState = remember { mutableStateOf(ticket.priority) }
  var priority by priorityState
  val typeState = remember { mutableStateOf(ticket.type) }
  var type by typeState
  val channelState = remember { mutableStateOf(ticket.channel) }
  var channel by channelState
  val departmentIdState = remember { mutableStateOf(ticket.departmentId) }
  var departmentId by departmentIdState
  val categoryIdState = remember { mutableStateOf(ticket.categoryId) }
  var categoryId by categoryIdState
  val slaIdState = remember { mutableStateOf(ticket.sla?.id) }
  var slaId by slaIdState
  val customerIdState = remember { mutableStateOf(ticket.customer?.id) }
  var customerId by customerIdState
  // The customer label lives only in the composable. Hits, the restore handler and the remove
  // button update it together with customerId.
  var customerLabel by remember { mutableStateOf(ticket.customer?.name) }
  val reqNameState = remember { mutableStateOf(req0?.name.orEmpty()) }
  var reqName by reqNameState
  val reqEmailState = remember { mutableStateOf(req0?.email.orEmpty()) }
  var reqEmail by reqEmailState
  val reqPhoneState = remember { mutableStateOf(req0?.phone.orEmpty()) }
  var reqPhone by reqPhoneState
  val tagsState = remember { mutableStateOf(tags0.joinToString(", ")) }
  var tags by tagsState

  // Stays null until r.meta() succeeds. On failure the option lists fall back to the schema or to
  // the constants.
  var meta by remember { mutableStateOf<TicketMeta?>(null) }
  var custQuery by remember { mutableStateOf("") }
  var custHits by remember { mutableStateOf<List<TicketCustomerHit>>(emptyList()) }
  val busyState = remember { mutableStateOf(false) }
  // busy switches the save button to its loading label and spinner and disables it while the
  // update runs.
  var busy by busyState
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState
  // Erreurs de validation renvoyées par le serveur, champ par champ.
  val serverErrorsState = remember { mutableStateOf(FormFieldErrors()) }

  // ── Schéma de formulaire serveur (mode "update"). `null` = schéma indisponible ou
  //    pas encore chargé.
  var schema by remember {
    // Starts from the cached schema, which may be null, so the form can already follow the schema
    // on its first frame before the effect below refreshes it.
    mutableStateOf(ServerFormSchemaStore.cached(store.session, "ticket", "update"))
  }
  // Runs once while the sheet is shown. Without a session nothing is loaded. A null result from
  // load keeps whatever schema is already held instead of clearing it.
  LaunchedEffect(Unit) {
    val session = store.session ?: return@LaunchedEffect
    ServerFormSchemaStore.load(
      session,
      "ticket",
      "update",
      store.hasCapability(ServerForms.capability("ticket")),
    )?.let { schema = it }
  }

  // Référentiels (priorités, types, canaux, services, catégories, SLA).
  LaunchedEffect(repo) {
    // Keyed on repo, so a different repository triggers a new fetch. Any exception leaves meta
    // null.
    val r = repo ?: return@LaunchedEffect
    meta = try { r.meta() } catch (_: Exception) { null }
  }

  // Recherche client avec anti-rebond (moins de 2 caractères → liste vidée).
  LaunchedEffect(custQuery) {
    // Keyed on custQuery, so each keystroke cancels the running effect, even one still suspended
    // in delay. Only the last query typed within the debounce window reaches the server: typing
    // "ab" then "abc" quickly searches only "abc".
    val r = repo ?: return@LaunchedEffect
    val q = custQuery.trim()
    // "a" or " a " trims to one character, which clears the hits without a request.
    if (q.length < 2) {
      custHits = emptyList()
      return@LaunchedEffect
    }
    delay(store.runtime.searchDebounce)
    // CancellationException is rethrown so that a search superseded by a newer keystroke is not
    // reported as an error. Other failures set the banner and clear the hits.
    custHits = try { r.searchCustomers(q) } catch (e: CancellationException) { throw e } catch (e: Exception) {
      error = store.errorText(e)
      emptyList()
    }
  }

  // Local copies of meta and schema let this composition smart-cast them, so each read sees the
  // same value.
  val p = meta
  val sc = schema
  // Listes d'options : schéma serveur, sinon référentiels, sinon constantes.
  val priorities = sc?.options("priority", emptyList())?.takeIf { it.isNotEmpty() }
    ?: p?.priorities.toPairs() ?: TICKET_CREATE_PRIORITIES
  // An empty schema list counts as missing because of takeIf, and toPairs returns null for an
  // empty list. Each level therefore falls through to the next: no schema type options and an
  // empty meta type list end on TICKET_TYPES.
  val types = sc?.options("type", emptyList())?.takeIf { it.isNotEmpty() }
    ?: p?.types.toPairs() ?: TICKET_TYPES
  // Channels have no shared constant, so the last fallback is a fixed list of five codes with
  // their labels.
  val channels = sc?.options("channel", emptyList())?.takeIf { it.isNotEmpty() }
    ?: p?.channels.toPairs()
    ?: listOf("email" to "E-mail", "web" to "Web", "phone" to "Téléphone", "chat" to "Chat", "api" to "API")
  // Sélecteur client : seulement si la recherche client est permise et le champ
  // `customer_id` éditable.
  val canPickCustomer = canSearchCustomers &&
    sc?.lookupAllowed("customer_id") != false && editable(sc, "customer_id")

  // Valeurs courantes et valeurs d'origine du formulaire, pour la validation du schéma.
  val formValues: Map<String, Any?> = mapOf(
    "subject" to subject,
    "description" to desc,
    "priority" to priority,
    "type" to type,
    "channel" to channel,
    "requester_name" to reqName,
    "requester_email" to reqEmail,
    "requester_phone" to reqPhone,
    "tags" to tags,
  )
  // Baseline values passed with formValues to the schema's validate, built from the ticket rather
  // than from the current state.
  val originalFormValues: Map<String, Any?> = mapOf(
    "subject" to subject0,
    "description" to desc0,
    "priority" to ticket.priority,
    "type" to ticket.type,
    "channel" to ticket.channel,
    "requester_name" to req0?.name,
    "requester_email" to req0?.email,
    "requester_phone" to req0?.phone,
    "tags" to tags0,
  )
  // Recomputed on every recomposition. Without a schema there are no local field errors, so only
  // the checks in saveTicket apply.
  val fieldErrors: Map<String, String> = sc?.validate(
    formValues,
    originalFormValues,
  ) ?: emptyMap()
  // Service / catégorie / SLA : options du schéma ou des référentiels, sinon la valeur
  // actuelle du ticket.
  val departmentOpts = TicketFormRefs.departments(sc, p, ticket.departmentId, ticket.department)
  // allCategories is kept whole so departmentOf can find the department of any category, even one
  // hidden by the current filter.
  val allCategories = TicketFormRefs.categories(sc, p, ticket.categoryId, ticket.category)
  // Only the categories matching the selected department are offered in the category picker.
  val categories = TicketFormRefs.categoriesFor(allCategories, departmentId)
  val slaOpts = TicketFormRefs.slas(sc, p, ticket.sla?.id, ticket.sla?.name)

  // Valeurs du formulaire, références comprises.
  val draftValues = formValues + mapOf(
    "department_id" to departmentId,
    "category_id" to categoryId,
    "sla_id" to slaId,
    "customer_id" to customerId,
  )
  // The lock is keyed on "ticket" and the id. The lambda supplies the draft and leaves the
  // description out while it still equals desc0, so an untouched description is neither stored in
  // the draft nor restored over the original.
  val editLock = rememberEditLock("ticket", id, ticket.subject) {
    if (desc == desc0) draftValues - "description" else draftValues
  }

  // skipPartiallyExpanded opens the sheet straight at full height instead of stopping halfway.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  KrmModalBottomSheet(onDismiss, sheetState, KrmTheme.pageBackground) {
    // System bar and keyboard padding keep the last fields and the save button visible while
    // typing.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
      // En-tête
      Row(
        Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          "Modifier le ticket",
          Modifier.weight(1f),
          style = KrmTheme.font(17, FontWeight.Bold),
          color = KrmTheme.Gray.g900,
        )
        // Closing calls onDismiss directly; no changes are saved.
        IconButton(onDismiss) { Icon(Icons.Filled.Close, null) }
      }

      // Caps the scrolling body at 680dp so the header stays in place above it.
      Column(
        Modifier.fillMaxWidth().heightIn(max = 680.dp).verticalScroll(rememberScrollState())
          .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // One banner shows search failures, local refusals and save failures alike; each of them
        // sets error.
        error?.let { KrmErrorBanner(it) }

        // Bannière du verrou d'édition ; restaure un brouillon.
        EditLockBanner(editLock) { restored ->
          (restored["subject"] as? String)?.let { subject = it }
          (restored["description"] as? String)?.let { desc = it }
          (restored["priority"] as? String)?.let { priority = it }
          (restored["type"] as? String)?.let { type = it }
          (restored["channel"] as? String)?.let { channel = it }
          (restored["requester_name"] as? String)?.let { reqName = it }
          (restored["requester_email"] as? String)?.let { reqEmail = it }
          (restored["requester_phone"] as? String)?.let { reqPhone = it }
          (restored["tags"] as? String)?.let { tags = it }
          // Restored ids may come back as numbers or as text, and draftLong accepts both. A
          // missing or unparsable id leaves the field as it is.
          draftLong(restored["department_id"])?.let { departmentId = it }
          draftLong(restored["category_id"])?.let { categoryId = it }
          draftLong(restored["sla_id"])?.let { slaId = it }
          draftLong(restored["customer_id"])?.let {
            // The draft holds no customer name, so a restored customer that differs from the
            // current one gets a placeholder label, for example "Client #42". The same id keeps
            // its real label.
            if (it != customerId) { customerId = it; customerLabel = "Client #$it" }
          }
        }

        // When the schema forbids submitting, this notice is shown and the save button's canSubmit
        // check disables it as well.
        if (sc != null && !sc.canSubmit) {
          Text(
            "Votre compte ne permet pas d'enregistrer ce ticket.",
            color = KrmTheme.warningText,
            style = KrmTheme.captionFont,
          )
        }

        // Erreur locale seulement si le champ n'est pas vide ; sinon erreur renvoyée
        // par le serveur pour ce champ.
        @Composable
        fun FieldError(key: String, value: String) {
          // A local schema error shows only while the value is not blank, so an empty field does
          // not show, say, a format error. Otherwise the server's error for the key is used.
          // Pickers pass "", so they only ever show server errors.
          val message = fieldErrors[key]?.takeIf { value.isNotBlank() } ?: serverErr(draftValues, serverErrorsState, key)
          message?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
        }

        // ── Principal ──
        KrmTextField(if (sc != null) lbl(sc, "subject", "Objet") else "Objet *", subject, { subject = clip(sc, "subject", subject, it) }, enabled = editable(sc, "subject"))
        FieldError("subject", subject)
        // Each edit passes the old and the new text to the schema's clip, which decides the text
        // kept. Without a schema the new text is kept as is.
        KrmTextField(lbl(sc, "description", "Description"), desc, { desc = clip(sc, "description", desc, it) }, singleLine = false, minLines = 4, enabled = editable(sc, "description"))
        FieldError("description", desc)
        // The warning appears only for HTML descriptions, whose formatting is lost once the
        // plain-text version is changed and saved.
        if (descIsHtml) {
          Text(
            "Description mise en forme sur le web : elle reste intacte tant que vous ne la modifiez pas (sinon elle est enregistrée en texte brut).",
            color = KrmTheme.warningText,
            style = KrmTheme.captionFont,
          )
        }

        SheetLabel("CLASSEMENT")
        // The onPick callback checks editability again even though the row is disabled. fallback
        // shows a readable label for a priority code missing from the options.
        PickRow(lbl(sc, "priority", "Priorité"), priority, priorities, allowNone = false, fallback = ticketPriorityLabel(priority), enabled = editable(sc, "priority")) { if (editable(sc, "priority")) priority = it }
        FieldError("priority", "")
        PickRow(lbl(sc, "type", "Type"), type, types, allowNone = false, enabled = editable(sc, "type")) { if (editable(sc, "type")) type = it }
        FieldError("type", "")
        PickRow(lbl(sc, "channel", "Canal"), channel, channels, allowNone = false, enabled = editable(sc, "channel")) { if (editable(sc, "channel")) channel = it }
        FieldError("channel", "")
        // The reference pickers appear once reference data exists or any of the three lists has an
        // option. Each list falls back to the ticket's own current value.
        if (p != null || departmentOpts.isNotEmpty() || allCategories.isNotEmpty() || slaOpts.isNotEmpty()) {
          // PickRow works with string keys, so ids are shown as strings and parsed back with
          // toLongOrNull. Picking "—" gives null.
          PickRow(lbl(sc, "department_id", "Service"), departmentId?.toString(), departmentOpts.map { it.id.toString() to it.label }, allowNone = true, fallback = ticket.department, enabled = editable(sc, "department_id")) {
            val dep = it?.toLongOrNull()
            departmentId = dep
            // Catégorie d'un autre service ⇒ on la retire (cohérence avec le service).
            val catDep = TicketFormRefs.departmentOf(allCategories, categoryId)
            // Example: category 7 belongs to department 3. Picking department 5 clears the
            // category, while picking "—" keeps it. A category that is not editable is never
            // cleared.
            if (dep != null && catDep != null && catDep != dep && editable(sc, "category_id")) categoryId = null
          }
          FieldError("department_id", "")
          PickRow(lbl(sc, "category_id", "Catégorie"), categoryId?.toString(), categories.map { it.id.toString() to it.label }, allowNone = true, fallback = ticket.category, enabled = editable(sc, "category_id")) {
            // Picking a category whose department is 3 sets department 3 only when no department
            // is selected yet. An existing department is never overwritten.
            categoryId = it?.toLongOrNull()
            // Héritage : catégorie choisie ⇒ son service, s'il n'y en a pas encore.
            val dep = TicketFormRefs.departmentOf(allCategories, categoryId)
            if (dep != null && departmentId == null && editable(sc, "department_id")) departmentId = dep
          }
          FieldError("category_id", "")
          // The SLA has no link to the department or the category, so changing it touches nothing
          // else.
          PickRow(lbl(sc, "sla_id", "Délais garantis"), slaId?.toString(), slaOpts.map { it.id.toString() to it.label }, allowNone = true, fallback = ticket.sla?.name, enabled = editable(sc, "sla_id")) { slaId = it?.toLongOrNull() }
          FieldError("sla_id", "")
        }

        SheetLabel("CLIENT")
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            customerLabel?.takeIf { it.isNotBlank() } ?: "Aucun client",
            Modifier.weight(1f),
            style = KrmTheme.bodyFont,
            color = KrmTheme.Gray.g900,
          )
          // "Retirer" clears both the id and the label, leaving "Aucun client". It is offered only
          // while the customer field is editable.
          if (customerId != null && editable(sc, "customer_id")) TextButton({ customerId = null; customerLabel = null }) { Text("Retirer") }
        }
        FieldError("customer_id", "")
        if (canPickCustomer) {
          // Typing here restarts the debounced search effect keyed on custQuery.
          KrmTextField("Changer de client", custQuery, { custQuery = it }, placeholder = "Société, nom, e-mail, code…")
          custHits.forEach { hit ->
            Column(
              Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(KrmTheme.cardBackground)
                .clickable {
                  // Choosing a hit sets the id and a label (the name, or the e-mail when the name
                  // is blank). Clearing the query makes the effect empty the hit list as well.
                  customerId = hit.id
                  customerLabel = hit.name?.takeIf { it.isNotBlank() } ?: hit.email
                  custQuery = ""
                  custHits = emptyList()
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
              // A hit with a blank name is listed as "Client #" followed by its id.
              Text(hit.name.orEmpty().ifBlank { "Client #${hit.id}" }, style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900)
              hit.email?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
            }
          }
        }

        SheetLabel("DEMANDEUR")
        KrmTextField(lbl(sc, "requester_name", "Nom"), reqName, { reqName = clip(sc, "requester_name", reqName, it) }, enabled = editable(sc, "requester_name"))
        FieldError("requester_name", reqName)
        KrmTextField(lbl(sc, "requester_email", "E-mail"), reqEmail, { reqEmail = clip(sc, "requester_email", reqEmail, it) }, placeholder = "Facultatif", keyboardType = KeyboardType.Email, enabled = editable(sc, "requester_email"))
        FieldError("requester_email", reqEmail)
        // With a schema, clip decides the phone text. Without one, input longer than 20 characters
        // is rejected and the previous value stays.
        KrmTextField(
          lbl(sc, "requester_phone", "Téléphone"),
          reqPhone,
          { if (sc != null) reqPhone = clip(sc, "requester_phone", reqPhone, it) else if (it.length <= 20) reqPhone = it },
          keyboardType = KeyboardType.Phone,
          enabled = editable(sc, "requester_phone"),
        )
        FieldError("requester_phone", reqPhone)

        // Tags are edited as one comma-separated string and are only split and normalized in
        // saveTicket.
        KrmTextField(lbl(sc, "tags", "Étiquettes"), tags, { tags = it }, placeholder = "Séparées par des virgules", enabled = editable(sc, "tags"))
        FieldError("tags", tags)

        // With no schema, canSubmit counts as allowed. The edit lock can still block saving
        // through canSave.
        KrmPrimaryButton(
          text = if (busy) "Enregistrement…" else "Enregistrer",
          icon = Icons.Filled.Save,
          loading = busy,
          enabled = subject.isNotBlank() && !busy && sc?.canSubmit != false && editLock.canSave,
        ) {
          // The state objects themselves are passed, so saveTicket reads the values current at the
          // tap and can set busy, error and serverErrors.
          saveTicket(
            repo = repo, req = req0, desc0 = desc0, subject0 = subject0, ticket = ticket, tags0 = tags0, sc = sc,
            fieldErrors = fieldErrors, watchedValues = draftValues, onDismiss = onDismiss, scope = scope,
            reqEmail = reqEmailState, tags = tagsState, subject = subjectState, serverErrors = serverErrorsState,
            error = errorState, description = descState, priority = priorityState, type = typeState,
            channel = channelState, departmentId = departmentIdState, categoryId = categoryIdState, slaId = slaIdState,
            customerId = customerIdState, reqName = reqNameState, reqPhone = reqPhoneState, ticketId = id,
            editLock = editLock, onSaved = onSaved, store = store, busy = busyState,
          )
        }
      }
    }
  }
}

/**
 * Each helper here reads or writes the value of a MutableState passed in, so plain functions
 * outside the composable work on the same state the sheet renders from. For example,
 * watchedWithoutUnchangedDescription reads the description through desc.
 */
private fun subject(state: MutableState<String>): String = state.value

private fun setSubject(state: MutableState<String>, s: String) { state.value = s }

private fun desc(state: MutableState<String>): String = state.value

private fun setDesc(state: MutableState<String>, s: String) { state.value = s }

private fun setPriority(state: MutableState<String>, s: String) { state.value = s }

private fun priority(state: MutableState<String>): String = state.value

private fun type(state: MutableState<String>): String = state.value

private fun setType(state: MutableState<String>, s: String) { state.value = s }

private fun channel(state: MutableState<String>): String = state.value

private fun setChannel(state: MutableState<String>, s: String) { state.value = s }

private fun departmentId(state: MutableState<Long?>): Long? = state.value

private fun setDepartmentId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun categoryId(state: MutableState<Long?>): Long? = state.value

private fun setCategoryId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun slaId(state: MutableState<Long?>): Long? = state.value

private fun setSlaId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun customerId(state: MutableState<Long?>): Long? = state.value

private fun setCustomerId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun customerLabel(state: MutableState<String>): String = state.value

private fun setCustomerLabel(state: MutableState<String>, s: String) { state.value = s }

private fun reqName(state: MutableState<String>): String = state.value

private fun setReqName(state: MutableState<String>, s: String) { state.value = s }

private fun reqEmail(state: MutableState<String>): String = state.value

private fun setReqEmail(state: MutableState<String>, s: String) { state.value = s }

private fun reqPhone(state: MutableState<String>): String = state.value

private fun setReqPhone(state: MutableState<String>, s: String) { state.value = s }

private fun tags(state: MutableState<String>): String = state.value

private fun setTags(state: MutableState<String>, s: String) { state.value = s }

private fun meta(state: MutableState<TicketMeta?>): TicketMeta? = state.value

private fun setMeta(state: MutableState<TicketMeta?>, meta: TicketMeta?) { state.value = meta }

private fun custQuery(state: MutableState<String>): String = state.value

private fun setCustQuery(state: MutableState<String>, s: String) { state.value = s }

private fun custHits(state: MutableState<List<TicketCustomerHit>>): List<TicketCustomerHit> = state.value

private fun setCustHits(state: MutableState<List<TicketCustomerHit>>, list: List<TicketCustomerHit>) { state.value = list }

private fun busy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun error(state: MutableState<String?>): String? = state.value

/**
 * Internal so that refuse, and any code in the same module, can set the banner text.
 */
internal fun setError(state: MutableState<String?>, s: String?) { state.value = s }

internal fun serverErrors(state: MutableState<FormFieldErrors>): FormFieldErrors = state.value

internal fun setServerErrors(state: MutableState<FormFieldErrors>, errors: FormFieldErrors) { state.value = errors }

private fun schema(state: MutableState<ServerFormSchema?>): ServerFormSchema? = state.value

private fun setSchema(state: MutableState<ServerFormSchema?>, schema: ServerFormSchema?) { state.value = schema }

/** Label for [key] from the schema (with its required mark), or [fallback] when there is none. */
internal fun lbl(sc: ServerFormSchema?, key: String, fallback: String): String =
    sc?.labelWithMark(key, fallback) ?: fallback

/** A field is editable unless the schema says otherwise. */
internal fun editable(sc: ServerFormSchema?, key: String): Boolean =
    sc?.isEditable(key) ?: true

/** Lets the schema limit the new input [s]; without a schema the input is kept as is. */
internal fun clip(sc: ServerFormSchema?, key: String, old: String, s: String): String =
    sc?.clip(key, old, s) ?: s

/** Reads a drafted id, stored as a number or as its text. */
private fun draftLong(v: Any?): Long? = (v as? Number)?.toLong() ?: (v as? String)?.toLongOrNull()

/** Drops the description from the watched values while it still equals its initial value [desc0]. */
private fun watchedWithoutUnchangedDescription(
    watchedValues: Map<String, Any?>,
    desc0: String,
    descState: MutableState<String>
): Map<String, Any?> =
    watchedValues.filterNot { it.key == "description" && desc(descState) == desc0 }

/**
 * Reads the server error set at call time, so a set stored by refuse or by a failed save shows on
 * the next recomposition. The current draft values are passed along with the key.
 */
internal fun serverErr(
    watchedValues: Map<String, Any?>,
    serverErrorsState: MutableState<FormFieldErrors>,
    key: String
): String? = serverErrors(serverErrorsState).message(key, watchedValues)

/** Records a local error for [key] and shows the resulting banner. */
internal fun refuse(
    watchedValues: Map<String, Any?>,
    serverErrorsState: MutableState<FormFieldErrors>,
    errorState: MutableState<String?>,
    key: String,
    message: String
) {
    // Replaces the whole error set with this one local error, so earlier server errors disappear.
    setServerErrors(serverErrorsState, FormFieldErrors.local(key, message, watchedValues))
    // The banner is built from the new set using the ticket-update key list.
    setError(errorState, serverErrors(serverErrorsState).banner(FormFieldKeys.TICKET_UPDATE))
}

// Validates the ticket edit form, keeps only the changed fields and sends them to the repository.
internal fun saveTicket(
    ticket: TicketDetail,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
    scope: CoroutineScope,
    repo: TicketRepository?,
    ticketId: String,
    store: AuthStore,
    sc: ServerFormSchema?,
    subject0: String,
    desc0: String,
    subject: MutableState<String>,
    description: MutableState<String>,
    priority: MutableState<String?>,
    type: MutableState<String?>,
    channel: MutableState<String?>,
    departmentId: MutableState<Long?>,
    categoryId: MutableState<Long?>,
    slaId: MutableState<Long?>,
    customerId: MutableState<Long?>,
    reqName: MutableState<String>,
    reqEmail: MutableState<String>,
    reqPhone: MutableState<String>,
    tags: MutableState<String>,
    req: TicketRequester?,
    tags0: List<String>,
    fieldErrors: Map<String, String>,
    watchedValues: Map<String, Any?>,
    editLock: EditLockController,
    onDismiss: () -> Unit,
    onSaved: (TicketDetail) -> Unit,
) {
    // Without a repository the tap does nothing and the sheet stays open.
    if (repo == null) {
        return
    }
    // Both e-mails are trimmed, so adding or removing spaces alone is not a change.
    val email = reqEmail.value.trim()
    val curEmail = req?.email.orEmpty().trim()
    // Example: "a, b,,a , " becomes ["a", "b"]: parts trimmed, empties dropped, duplicates
    // removed, first order kept.
    val tagList = tags.value.split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // The checks run in order and the first failure returns, so only one local error is shown at a
    // time.
    if (subject.value.isBlank()) {
        refuse(watchedValues, serverErrors, error, "subject", "L'objet est obligatoire.")
        return
    }
    // A blank description is refused only if it changed. A ticket whose original description is
    // blank passes.
    if (description.value != desc0 && description.value.isBlank()) {
        refuse(watchedValues, serverErrors, error, "description", "La description ne peut pas être vide.")
        return
    }
    // The e-mail is checked only when it changed and is not empty, so clearing it is allowed.
    if (email != curEmail && email.isNotEmpty() &&
        !Patterns.EMAIL_ADDRESS.matcher(email).matches()
    ) {
        refuse(watchedValues, serverErrors, error, "requester_email", "E-mail du demandeur invalide.")
        return
    }
    // Example: a tag of 51 characters is refused, while one of 50 passes.
    if (tagList.any { it.length > 50 }) {
        refuse(watchedValues, serverErrors, error, "tags", "Une étiquette dépasse 50 caractères.")
        return
    }

    // f collects only the changed fields, so unchanged keys are absent from the request.
    val f = mutableMapOf<String, Any?>()
    // The subject is compared trimmed, so "Hello " against "Hello" is not a change, and the sent
    // value is trimmed.
    if (subject.value.trim() != subject0.trim()) f["subject"] = subject.value.trim()
    // Description : n'envoyer que si modifié (clé absente si inchangé).
    if (description.value != desc0) f["description"] = description.value.trim()
    // A null priority is never sent. Priority, type and channel can only be changed, not cleared.
    if (priority.value != ticket.priority && priority.value != null) f["priority"] = priority.value
    if (type.value != ticket.type && type.value != null) f["type"] = type.value
    if (channel.value != ticket.channel && channel.value != null)
        f["channel"] = channel.value
    // Reference ids are sent whenever they differ, including a null value when the id was removed.
    if (departmentId.value != ticket.departmentId) f["department_id"] = departmentId.value
    if (categoryId.value != ticket.categoryId) f["category_id"] = categoryId.value
    if (slaId.value != ticket.sla?.id) f["sla_id"] = slaId.value
    if (customerId.value != ticket.customer?.id) f["customer_id"] = customerId.value
    // Demandeur : chaîne vide = effacer (null).
    if (reqName.value.trim() != (req?.name ?: "").trim())
        // Blank requester fields are sent as null. Name and phone are compared trimmed, like the
        // e-mail.
        f["requester_name"] = reqName.value.trim().ifBlank { null }
    if (email != curEmail) f["requester_email"] = email.ifBlank { null }
    if (reqPhone.value.trim() != (req?.phone ?: "").trim())
        f["requester_phone"] = reqPhone.value.trim().ifBlank { null }
    // Étiquettes (valeurs normalisées) : n'envoyer que si la liste change.
    if (tagList != tags0) f["tags"] = tagList

    // The diff is built first. With a schema, any local validation error stops the save and shows
    // every field error at once.
    if (sc != null) {
        // Erreurs de validation locales : les afficher sans envoyer.
        if (fieldErrors.isNotEmpty()) {
            setServerErrors(serverErrors, FormFieldErrors.local(fieldErrors, watchedValues))
            setError(error, serverErrors.value.banner(FormFieldKeys.TICKET_UPDATE))
            return
        }
        // Schéma connu : ne garder que les champs modifiables selon le schéma.
        f.keys.retainAll { sc.isEditable(it) }
    }
    // When nothing changed, the sheet just closes without a request.
    if (f.isEmpty()) { onDismiss(); return }

    // busy, error and serverErrors are reset inside the coroutine, before the request starts.
    scope.launch {
        busy.value = true
        error.value = null
        serverErrors.value = FormFieldErrors()
        try {
            val saved = repo.update(ticketId, f)
            // The lock is marked saved only after the update returns. The saved ticket is then
            // handed to onSaved.
            editLock.markSaved()
            onSaved(saved)
        } catch (e: Exception) {
            // Any failure becomes a field error set built with the draft values. The banner falls
            // back to a dedicated message when the server lacks the route, and to the store's
            // error text otherwise.
            serverErrors.value = FormFieldErrors.of(e, watchedValues)
            error.value = serverErrors.value.banner(
                FormFieldKeys.TICKET_UPDATE,
                if (e is ApiException && e.isRouteMissing)
                    "Cette fonction n'est pas encore disponible sur votre serveur KRM."
                else store.errorText(e)
            )
        }
        // busy is reset after both success and failure, which re-enables the save button.
        busy.value = false
    }
}
/**
 * Section heading in muted label style, used above each group of fields.
 */
@Composable
internal fun SheetLabel(text: String) = Text(
    text, color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont
)

/**
 * A tappable row that opens a dropdown of fixed options on tap.
 * [value] is the stored key; [options] maps key → the label shown.
 * [fallback] is rendered for a non-null key that matches no option, when provided.
 */
@Composable
fun PickRow(
    label: String,
    value: String?,
    options: List<Pair<String, String>>,
    allowNone: Boolean,
    fallback: String? = null,
    enabled: Boolean = true,
    onPick: (String?) -> Unit,
) {
    // Each row keeps its own open flag, so only one row's menu reacts to a tap.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(KrmTheme.radiusControl)
    Box {
        // When enabled is false the row cannot be tapped, so its menu never opens.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(KrmTheme.cardBackground)
                .border(1.dp, KrmTheme.border, shape)
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                style = KrmTheme.font(size = 13, weight = FontWeight.Medium),
                color = KrmTheme.Gray.g500,
                modifier = Modifier.width(96.dp),
            )
            // Example: value "urgent" that matches no option shows fallback "Urgente", then
            // "urgent" if there is no fallback. A null value always shows "—", because the
            // fallback is ignored.
            val selectedLabel = options.firstOrNull { it.first == value }?.second
                ?: fallback.takeIf { value != null }
                ?: value
                ?: "—"

            Text(
                text = selectedLabel,
                style = KrmTheme.bodyFont,
                color = if (enabled) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The arrow appears only on enabled rows, as a hint that they can be tapped.
            if (enabled) {
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = KrmTheme.Gray.g400,
                )
            }
        }
        // Anchored in the Box under the row. Tapping outside closes it without a pick.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = KrmTheme.cardBackground,
        ) {
            // allowNone adds a "—" entry that picks null. Rows built with allowNone false offer no
            // way to clear.
            if (allowNone) {
                DropdownMenuItem(
                    text = { Text("—") },
                    onClick = {
                        open = false
                        onPick(null)
                    },
                )
            }
            // The current key is drawn darker and the others muted. Each pick closes the menu
            // before calling onPick.
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = text,
                            color = if (key == value) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                        )
                    },
                    onClick = {
                        open = false
                        onPick(key)
                    },
                )
            }
        }
    }
}

// Turns ticket options into value/label pairs; options without a value are skipped, a blank label
// falls back to the value, and an empty result becomes null.
fun List<TicketOption>?.toPairs(): List<Pair<String, String>>? {
    // Example: [{value "high", label ""}, {value null}] gives [("high", "high")]. A null or empty
    // input returns null.
    return this
        ?.mapNotNull { option ->
            val code = option.value ?: return@mapNotNull null
            val label = option.label?.takeIf { it.isNotBlank() } ?: code
            code to label
        }
        ?.takeIf { it.isNotEmpty() }
}
