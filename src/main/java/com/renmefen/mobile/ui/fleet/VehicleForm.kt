/*
 * Builds a Compose bottom sheet that creates or edits a fleet vehicle, and turns write failures
 * into French user messages. VehicleEditSheet holds the form input, a server form schema and
 * busy/error state. The schema is read first from ServerFormSchemaStore's cache and then
 * refreshed, and it drives each field's label, editability, text clipping, chip options and
 * whether submitting is allowed. On submit, VehicleFormLogic checks the input locally,
 * VehicleServedForm shapes the body, and FleetRepository writes it in a coroutine; server
 * validation errors come back per field, while other failures go through fleetWriteError.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons

const val FLEET_WRITE_CAPABILITY = "fleet.vehicles.write"

// Maps a fleet write failure to a user message: a missing route and a 403 get
// their own text, anything else falls back to the shared reason.
fun fleetWriteError(store: AuthStore, e: Throwable): String =
    when {
        // The order of the branches matters: an ApiException that is both route-missing and status
        // 403 gets the "not yet available" text, because this branch is tested first.
        e is ApiException && e.isRouteMissing ->
            "Cette action n'est pas encore disponible sur votre serveur KRM."
        e is ApiException && e.status == 403 -> "Votre compte ne permet pas cette action."
        else -> store.errorText(e)
    }

/** Bottom-sheet vehicle editor (create from [existing] null, otherwise edit). */
@Composable
fun VehicleEditSheet(
    existing: VehicleDetail?,
    onDismiss: () -> Unit,
    onSaved: (message: String) -> Unit,
) {
    // The auth store comes from the composition local, so the session, capabilities and error text
    // all follow whatever store is provided above this sheet.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes, and it is null without a session; in
    // that case the submit handler returns silently after local validation.
    val repo = remember(store.session) { store.session?.let { FleetRepository(it) } }
    val creating = existing == null

    // Keyed on existing, so opening the sheet for another vehicle rebuilds the starting values; a
    // null existing gives an empty Input for creation.
    val initial = remember(existing) {
        existing?.let(VehicleFormLogic::fromDetail) ?: VehicleFormLogic.Input()
    }
    // Also keyed on existing, so edits are discarded and reset to initial when the vehicle
    // changes, but they survive ordinary recompositions.
    var input by remember(existing) { mutableStateOf(initial) }

    // Start from the cached server schema for this mode, then refresh it.
    val formMode = VehicleServedForm.mode(existing?.uuid)
    // Shows the cached schema at once, before any network load; a new mode re-reads the cache.
    var schema by remember(formMode) {
        mutableStateOf(ServerFormSchemaStore.cached(store.session, "vehicle", formMode))
    }
    // Relaunches when the session or mode changes. The capability check is passed through to load.
    // A null result leaves the current schema in place, so a failed refresh keeps the cached one.
    LaunchedEffect(store.session, formMode) {
        val session = store.session ?: return@LaunchedEffect
        ServerFormSchemaStore.load(
            session,
            "vehicle",
            formMode,
            store.hasCapability("forms.schema.vehicle"),
        )?.let { schema = it }
    }
    // Recomputed from whichever schema is current. When it is false, the button is disabled and a
    // warning is shown at the bottom of the form.
    val canSubmit = VehicleServedForm.canSubmit(schema)

    // Only the launched save coroutine sets and clears this flag. While it is true, the sheet
    // refuses dismissal, the close button is disabled and the primary button shows its loading
    // label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldErrors by remember { mutableStateOf(FormFieldErrors()) }
    // Recomputed from input on every recomposition, then handed to every field message lookup and
    // to the error objects built on submit, so field messages follow the current input.
    val watched = VehicleFormLogic.watched(input)

    // Swipe or scrim dismissal is ignored while a save is running, so the sheet cannot close under
    // an in-flight request. skipPartiallyExpanded opens the sheet straight to full height.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        // The navigation-bar and IME paddings keep the fields and the primary button above the
        // system bar and the soft keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = KrmTheme.spacing, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (creating) "Nouveau véhicule" else "Modifier le véhicule",
                    Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.headingFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onDismiss, enabled = !busy) {
                    Icon(Icons.Filled.Close, contentDescription = "Fermer", modifier = Modifier.size(20.dp))
                }
            }
            // A weight with fill = false lets this scrolling column shrink to its content but
            // never push the primary button below it off screen.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner holds either a generic write message or the summary built from field
                // errors.
                error?.let { KrmErrorBanner(it) }

                KrmTextField(
                    VehicleServedForm.label(schema, "registration_number", "Immatriculation *"),
                    input.registration,
                    {
                        // clip receives the previous value along with the new text, and its result
                        // is what gets stored; year and odometer below store their text exactly as
                        // typed.
                        input =
                            input.copy(
                                registration = VehicleServedForm.clip(schema, "registration_number", input.registration, it),
                            )
                    },
                    placeholder = "AA-123-BB",
                    capitalization = KeyboardCapitalization.Characters,
                    enabled = VehicleServedForm.editable(schema, "registration_number"),
                )
                FieldErrorText(fieldErrors.message("registration_number", watched))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KrmTextField(
                        VehicleServedForm.label(schema, "brand", "Marque *"),
                        input.brand,
                        { input = input.copy(brand = VehicleServedForm.clip(schema, "brand", input.brand, it)) },
                        Modifier.weight(1f),
                        placeholder = "Renault",
                        capitalization = KeyboardCapitalization.Words,
                        enabled = VehicleServedForm.editable(schema, "brand"),
                    )
                    KrmTextField(
                        VehicleServedForm.label(schema, "model", "Modèle *"),
                        input.model,
                        { input = input.copy(model = VehicleServedForm.clip(schema, "model", input.model, it)) },
                        Modifier.weight(1f),
                        placeholder = "Kangoo",
                        capitalization = KeyboardCapitalization.Words,
                        enabled = VehicleServedForm.editable(schema, "model"),
                    )
                }
                FieldErrorText(fieldErrors.message("brand", watched))
                FieldErrorText(fieldErrors.message("model", watched))

                // Chip options come from the schema, with the local FUEL_TYPES as a fallback
                // argument. They then pass through VehicleFormLogic.options together with the
                // current value before display.
                VChips(
                    VehicleServedForm.label(schema, "fuel_type", "Carburant"),
                    VehicleFormLogic.options(
                        VehicleServedForm.options(schema, "fuel_type", VehicleFormLogic.FUEL_TYPES),
                        input.fuelType,
                    ),
                    input.fuelType,
                    VehicleServedForm.editable(schema, "fuel_type"),
                ) { input = input.copy(fuelType = it) }
                FieldErrorText(fieldErrors.message("fuel_type", watched))
                VChips(
                    VehicleServedForm.label(schema, "vehicle_type", "Type"),
                    VehicleFormLogic.options(
                        VehicleServedForm.options(schema, "vehicle_type", VehicleFormLogic.VEHICLE_TYPES),
                        input.vehicleType,
                    ),
                    input.vehicleType,
                    VehicleServedForm.editable(schema, "vehicle_type"),
                ) { input = input.copy(vehicleType = it) }
                FieldErrorText(fieldErrors.message("vehicle_type", watched))
                VChips(
                    VehicleServedForm.label(schema, "ownership", "Détention"),
                    VehicleFormLogic.options(
                        VehicleServedForm.options(schema, "ownership", VehicleFormLogic.OWNERSHIPS),
                        input.ownership,
                    ),
                    input.ownership,
                    VehicleServedForm.editable(schema, "ownership"),
                ) { input = input.copy(ownership = it) }
                FieldErrorText(fieldErrors.message("ownership", watched))
                // Unlike the other chip groups, the status options are not taken from the schema.
                // Each code in STATUSES is shown with fleetStatusLabel, or with the raw code when
                // that returns null.
                VChips(
                    VehicleServedForm.label(schema, "status", "Statut"),
                    VehicleFormLogic.options(
                        VehicleFormLogic.STATUSES.map { code -> code to (fleetStatusLabel(code) ?: code) },
                        input.status,
                    ),
                    input.status,
                    VehicleServedForm.editable(schema, "status"),
                ) { input = input.copy(status = it) }
                FieldErrorText(fieldErrors.message("status", watched))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KrmTextField(
                        VehicleServedForm.label(schema, "vin", "VIN"),
                        input.vin,
                        { input = input.copy(vin = VehicleServedForm.clip(schema, "vin", input.vin, it)) },
                        Modifier.weight(1f),
                        placeholder = "N° de série",
                        capitalization = KeyboardCapitalization.Characters,
                        enabled = VehicleServedForm.editable(schema, "vin"),
                    )
                    KrmTextField(
                        VehicleServedForm.label(schema, "year", "Année"),
                        input.year,
                        { input = input.copy(year = it) },
                        Modifier.width(110.dp),
                        keyboardType = KeyboardType.Number,
                        enabled = VehicleServedForm.editable(schema, "year"),
                    )
                }
                FieldErrorText(fieldErrors.message("vin", watched))
                FieldErrorText(fieldErrors.message("year", watched))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    KrmTextField(
                        VehicleServedForm.label(schema, "color", "Couleur"),
                        input.color,
                        { input = input.copy(color = VehicleServedForm.clip(schema, "color", input.color, it)) },
                        Modifier.weight(1f),
                        enabled = VehicleServedForm.editable(schema, "color"),
                    )
                    KrmTextField(
                        VehicleServedForm.label(schema, "current_odometer", "Kilométrage"),
                        input.odometer,
                        { input = input.copy(odometer = it) },
                        Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                        enabled = VehicleServedForm.editable(schema, "current_odometer"),
                    )
                }
                FieldErrorText(fieldErrors.message("color", watched))
                FieldErrorText(fieldErrors.message("current_odometer", watched))
                KrmTextField(
                    VehicleServedForm.label(schema, "notes", "Notes"),
                    input.notes,
                    { input = input.copy(notes = VehicleServedForm.clip(schema, "notes", input.notes, it)) },
                    singleLine = false,
                    minLines = 3,
                    enabled = VehicleServedForm.editable(schema, "notes"),
                )
                FieldErrorText(fieldErrors.message("notes", watched))

                if (!canSubmit) {
                    Text(
                        "Votre compte ne permet pas d'enregistrer ce véhicule.",
                        color = KrmTheme.warning,
                        style = KrmTheme.captionFont,
                    )
                }
            }
            // The label reads "Enregistrement…" while busy, whatever the mode; otherwise it
            // depends on whether a vehicle is being created.
            KrmPrimaryButton(
                when {
                    busy -> "Enregistrement…"
                    creating -> "Créer le véhicule"
                    else -> "Enregistrer"
                },
                loading = busy,
                enabled = !busy && canSubmit,
                onClick = {
                    if (!canSubmit) return@KrmPrimaryButton
                    val problems = VehicleFormLogic.problems(input)
                    if (problems.isNotEmpty()) {
                        // Local problems are shown without any network call, and the banner
                        // summarises them with the vehicle field keys.
                        fieldErrors = FormFieldErrors.local(problems, watched)
                        error = fieldErrors.banner(FormFieldKeys.VEHICLE)
                        return@KrmPrimaryButton
                    }
                    val repository = repo ?: return@KrmPrimaryButton
                    val fields =
                        VehicleServedForm.body(
                            schema,
                            VehicleFormLogic.payload(input, creating, initial.notes),
                        )
                    scope.launch {
                        // All three resets happen inside the coroutine, so a new attempt clears
                        // the previous banner and field messages only once it has really started.
                        busy = true
                        error = null
                        fieldErrors = FormFieldErrors()
                        try {
                            // An existing uuid routes to update; with no uuid, create runs.
                            existing?.uuid?.let { repository.update(it, fields) }
                                ?: repository.create(fields)
                            onSaved(VehicleFormLogic.CREATED_MESSAGE)
                        } catch (e: Throwable) {
                            // Only ApiException with code "VALIDATION" is mapped back onto fields.
                            // Every other throwable, including non-API ones, becomes a single
                            // banner message through fleetWriteError.
                            if (e is ApiException && e.code == "VALIDATION") {
                                fieldErrors = FormFieldErrors.of(e, watched)
                                error = fieldErrors.banner(FormFieldKeys.VEHICLE)
                            } else {
                                error = fleetWriteError(store, e)
                            }
                        } finally {
                            // Runs on success, on failure and on cancellation alike, so the sheet
                            // never stays locked in the busy state.
                            busy = false
                        }
                    }
                },
                modifier = Modifier.padding(KrmTheme.spacing),
            )
        }
    }
}

/**
 * Renders one single-choice field as a label above a horizontally scrolling row of chips. options
 * pairs are (value, display): value is compared with selected and passed to onSelect, while
 * display is what the chip shows.
 */
@Composable
private fun VChips(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    // When disabled, the whole group is drawn at half opacity and the label uses the muted colour.
    // The chips themselves stay clickable, but their clicks are dropped.
    Column(
        Modifier.alpha(if (enabled) 1f else 0.5f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            label,
            color = if (enabled) KrmTheme.Gray.g700 else KrmTheme.Gray.textMuted,
            style = KrmTheme.font(12.5, FontWeight.SemiBold),
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the option whose value equals selected is highlighted. If selected matches no
            // value, no chip appears selected.
            options.forEach { (value, display) ->
                KrmSoftChip(display, selected = selected == value) { if (enabled) onSelect(value) }
            }
        }
    }
}
