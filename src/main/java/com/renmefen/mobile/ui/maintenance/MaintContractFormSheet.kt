/*
 * Renders a bottom-sheet form that creates a maintenance contract as a draft, with a server-served
 * form schema driving every field's label, editability, text clipping, the frequency choices and
 * whether submitting is allowed. The cached schema renders at once and is replaced when
 * `ServerFormSchemaStore.load` returns a fresh one. The customer is picked through a debounced
 * search and then shown as a named row, while the other fields edit one immutable `Input` copy by
 * copy. On submit, local checks run first, then `createContract` runs in a coroutine, and errors
 * are mapped onto per-field messages or a banner.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.affaires.AffaireForm
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.documents.DocumentRepository
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * When `repo` or the session is null, the submit button does nothing and shows no message;
 * `onCreated` receives the created contract before `onDismiss` is called.
 */
@Composable
fun MaintContractFormSheet(
    repo: MaintenanceRepository?,
    onDismiss: () -> Unit,
    onCreated: (MaintContractDto) -> Unit,
) {
    // The store supplies the session, the capability check passed to the schema load and the
    // search debounce delay.
    val store = LocalAuthStore.current
    // Schéma éventuellement mis en cache — rendu immédiat au 1er
    // affichage ; le schéma fraîchement servi le remplacera ci-dessous.
    var schema by remember { mutableStateOf(ServerFormSchemaStore.cached(store.session, "maintenance_contract", "create")) }
    // While null, the search field and hit list are shown; once set, they are replaced by the
    // customer's name and a button that clears it.
    var customer by remember { mutableStateOf<DocCustomerHit?>(null) }
    // The query text is kept after a customer is chosen, so clearing the customer shows the old
    // query again.
    var customerQ by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<DocCustomerHit>>(emptyList()) }
    // The default frequency is read from the cached schema, which may be absent at first; `start`
    // is prefilled through `day` from the current time.
    var input by remember { mutableStateOf(MaintContractServedForm.Input(frequency = MaintContractServedForm.defaultFrequency(schema), start = day(System.currentTimeMillis()))) }
    // Une sélection utilisateur verrouille la fréquence : un rafraîchissement de
    // schéma ne doit pas écraser le choix en cours de saisie.
    var frequencyTouched by remember { mutableStateOf(false) }
    // While true, the button is disabled and shows loading, and sheet dismissal is ignored.
    var busy by remember { mutableStateOf(false) }
    // Banner text, set either by local validation, by mapped server field errors or by the raw
    // exception message.
    var error by remember { mutableStateOf<String?>(null) }
    // Erreurs de validité alignées sur les clés du formulaire.
    var fieldErrs by remember { mutableStateOf(FormFieldErrors()) }
    // Tied to this composition, so the create call launched below is cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Charge le schéma servi ; la fréquence par défaut le suit tant que
    // l'utilisateur n'en a pas choisi une.
    LaunchedEffect(store.session) {
        val s = store.session ?: return@LaunchedEffect
        ServerFormSchemaStore.load(
            s,
            "maintenance_contract",
            "create",
            store.hasCapability("forms.schema.maintenance_contract"),
        )?.let { s2 ->
            schema = s2
            // The `frequencyTouched` check stops a late schema load from overwriting a chip the
            // user already tapped.
            if (!frequencyTouched) input = input.copy(frequency = MaintContractServedForm.defaultFrequency(s2))
        }
    }
    // These three values are recomputed on each recomposition from the current schema and input.
    val canSubmit = MaintContractServedForm.canSubmit(schema)
    val lookup = MaintContractServedForm.customerLookup(schema)
    // `input` never stores the customer itself, so the selected id is copied in here and again at
    // submit.
    val watched = MaintContractServedForm.watched(input.copy(customerId = customer?.id))

    // Recherche client — forme du champ served si le schéma en attache une
    // (même lookup que les affaires), repli sur la recherche documents sinon.
    LaunchedEffect(customerQ, lookup) {
        val s = store.session
        // The query is trimmed before the length check, so " a " counts as one character and
        // clears the hits. The effect is not keyed on `customer`, so clearing the customer does
        // not rerun it until the query or lookup changes.
        if (customer == null && customerQ.trim().length >= 2 && s != null) {
            delay(store.runtime.searchDebounce)
            // Any failure in either search path yields an empty hit list rather than an error
            // banner.
            hits = runCatching {
                if (lookup != null) AffaireForm.searchLookup(s, lookup, customerQ.trim())
                else DocumentRepository(s).searchCustomers(customerQ.trim())
            }.getOrDefault(emptyList())
        } else {
            hits = emptyList()
        }
    }

    // Dismissal is ignored while `busy`, so the sheet cannot close in the middle of a create call.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
        // `imePadding` keeps the focused field above the keyboard, and the column scrolls within
        // 92% of the available height.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding().imePadding()
                .padding(horizontal = KrmTheme.spacing).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Nouveau contrat de maintenance", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            Text(
                "Créé en brouillon : la facturation et les inspections se règlent ensuite.",
                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
            )
            error?.let { KrmErrorBanner(it) }

            // Client — recherche puis chip nominatif (forme du champ served).
            Text(label(schema, "customer_id", "Client *"), color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
            // `let` on a Row yields Unit, which is not null, so the `run` branch runs only when no
            // customer is selected.
            customer?.let { c ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        c.name ?: "Client", modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(15, FontWeight.SemiBold),
                    )
                    // Clearing the customer brings the search field back; the button is disabled
                    // when the schema marks `customer_id` as not editable.
                    TextButton(onClick = { customer = null }, enabled = editable(schema, "customer_id")) {
                        Text("Changer")
                    }
                }
            } ?: run {
                KrmTextField(
                    value = customerQ, onValueChange = { customerQ = it },
                    placeholder = "Rechercher un client (2 caractères au moins)…",
                    enabled = editable(schema, "customer_id"),
                )
                // At most six hits are listed; tapping one selects it and empties the list, so a
                // stale list does not reappear.
                hits.take(6).forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().clickable { customer = c; hits = emptyList() }.padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                    ) {
                        // A hit without a name is shown by its id.
                        Text(
                            c.name ?: "Client #${c.id}", modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900,
                            style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(c.city ?: "", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                    HorizontalDivider(color = KrmTheme.border)
                }
            }
            // Each `Err` call pairs a schema key with the current watched values and the stored
            // field errors.
            Err(watched, fieldErrs, "customer_id")

            KrmTextField(
                value = input.name, onValueChange = { input = input.copy(name = clip(schema, "name", input.name, it)) },
                label = label(schema, "name", "Nom du contrat *"), placeholder = "Ex. Maintenance sécurité incendie",
                enabled = editable(schema, "name"), capitalization = KeyboardCapitalization.Sentences,
            )
            Err(watched, fieldErrs, "name")
            KrmTextField(
                value = input.reference, onValueChange = { input = input.copy(reference = clip(schema, "reference", input.reference, it)) },
                label = label(schema, "reference", "Référence"), placeholder = "Automatique si vide",
                enabled = editable(schema, "reference"),
            )
            Err(watched, fieldErrs, "reference")
            KrmTextField(
                value = input.site, onValueChange = { input = input.copy(site = clip(schema, "customer_site", input.site, it)) },
                label = label(schema, "customer_site", "Site du client"),
                placeholder = "Adresse ou nom du site", enabled = editable(schema, "customer_site"),
                capitalization = KeyboardCapitalization.Sentences,
            )
            Err(watched, fieldErrs, "customer_site")
            KrmTextField(
                value = input.description, onValueChange = { input = input.copy(description = clip(schema, "description", input.description, it)) },
                label = label(schema, "description", "Description"), placeholder = "Facultative",
                enabled = editable(schema, "description"), capitalization = KeyboardCapitalization.Sentences,
                maxLines = 2,
            )
            Err(watched, fieldErrs, "description")

            Text(label(schema, "frequency", "Fréquence des passages"), color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
            // The chips still render when frequency is not editable, but they are dimmed to half
            // opacity and their clicks are ignored.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .alpha(if (editable(schema, "frequency")) 1f else 0.5f),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                MaintContractServedForm.frequencies(schema).forEach { (code, label) ->
                    KrmChip(label = label, selected = input.frequency == code, onClick = {
                        if (editable(schema, "frequency")) {
                            // This flag is never reset, so every later schema load keeps this
                            // choice.
                            frequencyTouched = true; input = input.copy(frequency = code)
                        }
                    })
                }
            }
            Err(watched, fieldErrs, "frequency")

            // Dates and price are stored as typed, without `clip`; format problems only surface
            // through `problems` at submit or through server errors.
            KrmTextField(
                value = input.start, onValueChange = { input = input.copy(start = it) },
                label = label(schema, "start_date", "Début") + " (AAAA-MM-JJ)",
                placeholder = "Facultatif", enabled = editable(schema, "start_date"),
                keyboardType = KeyboardType.Number,
            )
            Err(watched, fieldErrs, "start_date")
            KrmTextField(
                value = input.end, onValueChange = { input = input.copy(end = it) },
                label = label(schema, "end_date", "Fin") + " (AAAA-MM-JJ)",
                placeholder = "Facultative", enabled = editable(schema, "end_date"),
                keyboardType = KeyboardType.Number,
            )
            Err(watched, fieldErrs, "end_date")
            KrmTextField(
                value = input.price, onValueChange = { input = input.copy(price = it) },
                label = label(schema, "contract_price_ht", "Prix annuel HT (€)"),
                placeholder = "Facultatif", enabled = editable(schema, "contract_price_ht"),
                keyboardType = KeyboardType.Decimal,
            )
            Err(watched, fieldErrs, "contract_price_ht")

            // When the schema denies submission, this warning appears and the button below stays
            // disabled.
            if (!canSubmit) {
                Text(
                    "Votre compte ne permet pas de créer un contrat de maintenance.",
                    color = KrmTheme.warning, style = KrmTheme.captionFont,
                )
            }
            // `onClick` returns silently when the session or repository is missing.
            KrmPrimaryButton(
                text = "Créer le contrat", icon = Icons.Filled.Build,
                enabled = !busy && canSubmit, loading = busy,
                onClick = {
                    val s = store.session ?: return@KrmPrimaryButton
                    val r = repo ?: return@KrmPrimaryButton
                    val current = input.copy(customerId = customer?.id)
                    // Validation locale — erreurs par champ et bannière.
                    val problems = MaintContractServedForm.problems(schema, current)
                    if (problems.isNotEmpty()) {
                        // Local problems replace both the field errors and the banner; nothing is
                        // sent to the server.
                        fieldErrs = FormFieldErrors.local(problems, watched)
                        error = fieldErrs.banner(MaintContractServedForm.KEYS)
                    } else {
                        // The payload is built from the schema and input as they stand at the
                        // click, before the coroutine starts.
                        val body = MaintContractServedForm.payload(schema, current)
                        scope.launch {
                            // `busy` is set inside the coroutine, after the launch is queued.
                            busy = true
                            try {
                                // `onCreated` runs before `onDismiss`, so the caller gets the new
                                // contract before the sheet is asked to close.
                                onCreated(r.createContract(s, body))
                                onDismiss()
                            } catch (e: Throwable) {
                                // Erreurs de validité alignées sur les champs.
                                val fe = FormFieldErrors.of(e, watched).takeIf { !it.isEmpty }
                                if (fe != null) {
                                    fieldErrs = fe
                                    error = fe.banner(MaintContractServedForm.KEYS)
                                } else {
                                    error = e.message ?: "Création impossible."
                                }
                            }
                            // `busy` is reset after either branch, including after a successful
                            // dismiss.
                            busy = false
                        }
                    }
                },
            )
            // The spacer leaves room below the button at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
