/*
 * A Compose modal bottom sheet that collects a date, a status, a location, a description and a set
 * of the contract's active elements, then creates an intervention through MaintenanceRepository. A
 * server form schema drives the labels, required markers, editability, status options, validation
 * and auto-line notice. The schema is read from cache first and replaced once a fresh copy loads;
 * while it is null, local fallbacks from interventionDefaults and MAINT_INTERVENTION_STATUSES
 * apply. Two LaunchedEffects load the schema and the elements independently. Each recomposition
 * rebuilds formValues and revalidates them. Submitting launches a coroutine that marks the sheet
 * busy, calls createIntervention, and then either calls onCreated and onDismiss or shows the error
 * text.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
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
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.forms.ServerForms
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

// Date au format AAAA-MM-JJ.
private val DAY_REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/**
 * When repo is null, the element list stays on its loading text and the create click returns
 * without sending a request. Results reach the caller only through onCreated, which is followed by
 * onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaintInterventionFormSheet(
    repo: MaintenanceRepository?,
    contractUuid: String,
    customerLabel: String?,
    /** Adresse préremplie dans le champ lieu. */
    defaultLocation: String?,
    /** Défauts d'intervention : statut initial et ajout automatique de la ligne,
     *  utilisés en repli quand le schéma serveur ne les fournit pas. */
    interventionDefaults: MaintInterventionDefaultsDto? = null,
    onDismiss: () -> Unit,
    onCreated: (MaintInterventionCreatedDto) -> Unit,
) {
    val auth = LocalAuthStore.current
    // The field starts with the value day produces for the current time, and DAY_REGEX checks it
    // on every recomposition.
    var date by remember { mutableStateOf(day(System.currentTimeMillis())) }
    // null tant que le schéma n'est ni en cache ni chargé du serveur.
    var schema by remember {
        // This is a cache lookup keyed by session, form and context, so the sheet can render
        // schema-driven labels at once when a copy exists.
        mutableStateOf(ServerFormSchemaStore.cached(auth.session, "intervention", "contract"))
    }
    // Statut initial : celui du schéma, sinon le défaut d'intervention.
    var status by remember(interventionDefaults) {
        // This is keyed on interventionDefaults, so new defaults recompute the status and drop any
        // user choice, although statusTouched is not reset.
        mutableStateOf(schemaStatus(schema) ?: interventionDefaults.initialStatus())
    }
    // Une fois le statut choisi par l'utilisateur, un schéma rechargé ne l'écrase plus.
    var statusTouched by remember { mutableStateOf(false) }
    // This runs once while the sheet is in composition. Without a session, or when load returns
    // null, the cached schema (possibly null) stays in use.
    LaunchedEffect(Unit) {
        val session = auth.session ?: return@LaunchedEffect
        val capability = ServerForms.capability("intervention")
        val fresh = ServerFormSchemaStore.load(
            session,
            "intervention",
            "contract",
            auth.hasCapability(capability),
        ) ?: return@LaunchedEffect
        schema = fresh
        // A fresh schema's status replaces the current one only before the user has tapped a chip,
        // so a late load cannot undo a choice.
        if (!statusTouched) schemaStatus(fresh)?.let { status = it }
    }
    var description by remember { mutableStateOf("") }
    // Préremplie avec l'adresse connue ; modifiable.
    var location by remember { mutableStateOf(defaultLocation ?: "") }
    // Null means still loading and is kept distinct from an empty list, which shows the "no active
    // element" text.
    var elements by remember { mutableStateOf<List<MaintElementRowDto>?>(null) }
    var elementsError by remember { mutableStateOf<String?>(null) }
    // Uuid des éléments ciblés sélectionnés.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Charge les éléments actifs du contrat.
    LaunchedEffect(repo, contractUuid) {
        // The effect restarts when repo or contractUuid changes. The filter keeps elements whose
        // isActive is null, treating unknown as active. On failure, elements stays null, and
        // elementsError is shown in its place because the display checks it first.
        val r = repo ?: return@LaunchedEffect
        runCatching { r.contractElements(contractUuid) }
            .onSuccess { elements = it.filter { e -> e.isActive != false } }
            .onFailure { elementsError = auth.errorText(it) }
    }

    // The regex checks only the shape after trimming, so "2026-13-45" passes here. Any calendar
    // check has to come from the schema validation.
    val dateOk = date.trim().matches(DAY_REGEX)
    // Validation locale des valeurs saisies par le schéma serveur.
    val visibleSchema = schema
    // These are the values as typed (date and texts untrimmed) and are used only for schema
    // validation and labels; the request body trims them separately.
    val formValues: Map<String, Any> = mapOf(
        "intervention_date" to date,
        "status" to status,
        "location" to location,
        "description" to description,
        "placed_element_uuids" to selected.toList(),
    )
    val fieldErrors = visibleSchema?.validate(formValues).orEmpty()
    // Without a schema, only the date shape and busy gate saving. With a schema, every validated
    // field must be error-free and canSubmit must be true.
    val canSave = dateOk && !busy &&
        (visibleSchema == null || (fieldErrors.isEmpty() && visibleSchema.canSubmit))
    // A schema present with a non-null auto_line setting wins; otherwise the contract defaults
    // decide.
    val addsAutoLine = visibleSchema?.settingBool("auto_line") ?: interventionDefaults.addsAutoLine
    // An empty schema option list counts as missing, so the local status list is used rather than
    // an empty chip row.
    val statusOptions = visibleSchema?.options("status", emptyList())?.takeIf { it.isNotEmpty() }
        ?: maintInterventionStatusOptions(interventionDefaults.initialStatus(), MAINT_INTERVENTION_STATUSES)

    // Dismiss requests are ignored while busy, so the sheet cannot close during a create request.
    KrmModalBottomSheet(
        { if (!busy) onDismiss() },
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        KrmTheme.cardBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = KrmTheme.spacing)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Créer une intervention", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            Text(
                "Hors planning : pas de passage, la facturation détaillée se fait ensuite sur le web.",
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
            // This holds the text of the last failed create; it is cleared when a new attempt
            // starts.
            error?.let { KrmErrorBanner(it) }
            // Only a warning is shown here; the button is already disabled because canSave
            // requires canSubmit.
            if (visibleSchema != null && !visibleSchema.canSubmit) {
                Text(
                    "Votre compte ne permet pas de créer cette intervention.",
                    color = KrmTheme.warningText,
                    style = KrmTheme.captionFont,
                )
            }

            // Client : imposé par le contrat, affiché en lecture seule.
            if (!customerLabel.isNullOrBlank()) {
                Text("Client", color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
                Text(customerLabel, color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
                Text("Imposé par le contrat", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }

            // Without a schema, the result is "Date (AAAA-MM-JJ) *". With one, it is the schema
            // label plus the format hint, and " *" only if the schema marks the field required.
            val dateLabel = if (visibleSchema == null) "Date (AAAA-MM-JJ) *"
                else visibleSchema.label("intervention_date", "Date") + " (AAAA-MM-JJ)" +
                    if (visibleSchema.isRequired("intervention_date")) " *" else ""
            KrmTextField(dateLabel, date, { date = it }, keyboardType = KeyboardType.Number, enabled = isEditable(visibleSchema, "intervention_date"))
            // The format hint replaces any schema error for the date, so only one message shows at
            // a time.
            if (!dateOk) {
                Text("Format attendu : 2026-09-23", color = KrmTheme.danger, style = KrmTheme.captionFont)
            } else {
                fieldErrors["intervention_date"]
                    ?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
            }

            Text(
                label(visibleSchema, formValues, "status", "Statut"),
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
            // Non-editable chips are dimmed but still clickable, so the click handler checks
            // editability again before changing status.
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .alpha(if (isEditable(visibleSchema, "status")) 1f else 0.5f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selected chip is the one whose id equals the current status.
                statusOptions.forEach { (id, statusLabel) ->
                    KrmChip(statusLabel, status == id, onClick = {
                        if (isEditable(visibleSchema, "status")) {
                            status = id
                            statusTouched = true
                        }
                    })
                }
            }
            // This is a notice only; nothing in this sheet adds the line.
            if (addsAutoLine) {
                Text(
                    "Une ligne « Intervention » à 0 € sera ajoutée automatiquement.",
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
            }

            KrmTextField(
                label(visibleSchema, formValues, "location", "Lieu"),
                location,
                { location = clip(visibleSchema, "location", location, it) },
                placeholder = "Adresse de l'intervention",
                capitalization = KeyboardCapitalization.Sentences,
                enabled = isEditable(visibleSchema, "location"),
            )
            // Errors for an empty location are hidden, but they still count in fieldErrors and can
            // keep the button disabled.
            if (location.isNotBlank()) fieldErrors["location"]
                ?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
            KrmTextField(
                label(visibleSchema, formValues, "description", "Description"),
                description,
                { description = clip(visibleSchema, "description", description, it) },
                placeholder = "Ce qui a été fait / à faire",
                capitalization = KeyboardCapitalization.Sentences,
                singleLine = false,
                minLines = 3,
                enabled = isEditable(visibleSchema, "description"),
            )
            // The same rule applies as for location: the message waits for text, but validation
            // always applies.
            if (description.isNotBlank()) fieldErrors["description"]
                ?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }

            // Only a schema that declares the field supplies its label; otherwise the heading
            // marks the selection as optional.
            Text(
                if (visibleSchema?.has("placed_element_uuids") == true) {
                    label(visibleSchema, formValues, "placed_element_uuids", "Éléments ciblés")
                } else {
                    "Éléments ciblés (facultatif)"
                },
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
            // Branch order matters: a load error wins over loading, and loading wins over the
            // empty and list states.
            when {
                elementsError != null -> Text(elementsError!!, color = KrmTheme.danger, style = KrmTheme.captionFont)
                elements == null -> Text("Chargement…", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                elements!!.isEmpty() ->
                    Text("Aucun élément actif rattaché à ce contrat.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                else -> elements!!.forEach { el ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = isEditable(visibleSchema, "placed_element_uuids")) {
                                // A row click toggles membership, while the checkbox sets it from
                                // its new checked value; both share the same enabled rule.
                                selected =
                                    if (selected.contains(el.uuid)) selected - el.uuid else selected + el.uuid
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = selected.contains(el.uuid),
                            onCheckedChange = {
                                selected = if (it) selected + el.uuid else selected - el.uuid
                            },
                            enabled = isEditable(visibleSchema, "placed_element_uuids"),
                        )
                        // The code is appended only when it is non-blank and differs from the
                        // title. For example, title "Pompe" and code "P-12" give "Pompe · P-12",
                        // while a code equal to the title gives "Pompe".
                        val code = el.code?.takeIf { it.isNotBlank() && it != el.title }
                        val elLabel = listOfNotNull(el.title, code).joinToString(" · ")
                        Text(elLabel, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            // With two elements ticked, the label reads "Créer l'intervention (2 élément(s))".
            val createLabel = if (selected.isEmpty()) "Créer l'intervention"
                else "Créer l'intervention (${selected.size} élément(s))"
            // Without a session or repo, the click does nothing even though the button may be
            // enabled.
            KrmPrimaryButton(createLabel, onClick = {
                if (auth.session != null && repo != null) {
                    scope.launch {
                        // Setting busy disables the button, shows its loading state and blocks
                        // dismissal until the request ends.
                        busy = true
                        error = null
                        runCatching {
                            // The body builder receives the trimmed values and a predicate that
                            // reports whether a field name is editable under the current schema.
                            repo.createIntervention(
                                auth.session!!, contractUuid,
                                maintInterventionCreateBody(date.trim(), status, description.trim(), location.trim(), selected.toList()) { isEditable(visibleSchema, it) },
                            )
                        }
                            .onSuccess { created ->
                                onCreated(created)
                                // onCreated runs before onDismiss, so the caller gets the created
                                // intervention before the sheet closes.
                                onDismiss()
                            }
                            .onFailure { error = auth.errorText(it) }
                        // runCatching absorbs failures, so busy is reset after either outcome.
                        busy = false
                    }
                }
            }, enabled = canSave, loading = busy, icon = Icons.Filled.Build)
            // The spacer leaves room below the button at the end of the scrolled content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
