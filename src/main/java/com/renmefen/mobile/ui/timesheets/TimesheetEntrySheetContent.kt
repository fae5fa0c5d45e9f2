/*
 * Renders the create-or-edit form for one timesheet line on a given date as a scrolling Compose
 * column. The caller supplies two kinds of input: read-only data such as the date, options,
 * schema, selected project or affaire and detected presences, and MutableState holders that the
 * form both reads and writes. Each widget writes user input into its holder, and per-field
 * enablement comes from TimesheetEntryForm.editable(schema, key). Saving, presence application,
 * range restoring and presence detection are delegated to save, applyPresence, applyRange and
 * detectPresences, which receive the holders themselves. The sections for project and affaire
 * appear only when entryType is "project" or "affaire".
 */
package com.renmefen.mobile.ui.timesheets

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFormRow
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

// The sheet's ColumnScope is accepted but not used; the content lays out its own Column.
@Suppress("UNUSED_PARAMETER")
internal class TimesheetEntrySheetContent(
    private val date: String,
    private val existing: TsEntry?,
    private val presetInterventionId: Long?,
    private val presetInterventionLabel: String?,
    private val presetInterventionWarning: String?,
    private val serverBanner: String?,
    private val options: TsOptions,
    private val project: TsProject?,
    private val affaires: List<TsAffaire>,
    private val affaireLabel: String?,
    private val affaire: TsAffaire?,
    private val schema: ServerFormSchema?,
    private val activePresences: List<TsPresence>,
    private val repository: TimesheetRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val matchedPresence: TsPresence?,
    private val weekLocked: Boolean,
    private val isValid: Boolean,
    private val timeFmt: DateTimeFormatter,
    private val watched: Map<String, Any?>,
    private val onSave: suspend (TsEntryInput, Long?) -> Unit,
    private val onDismiss: () -> Unit,
    private val linkedPresenceId: MutableState<Long?>,
    private val entryType: MutableState<String?>,
    private val presences: MutableState<List<TsPresence>>,
    private val affaireId: MutableState<Long?>,
    private val hours: MutableState<Double>,
    private val projectId: MutableState<Long?>,
    private val taskId: MutableState<Long?>,
    private val affaireMoCategoryId: MutableState<Long?>,
    private val description: MutableState<String>,
    private val useRange: MutableState<Boolean>,
    private val start: MutableState<LocalTime?>,
    private val end: MutableState<LocalTime?>,
    private val billable: MutableState<Boolean>,
    private val fieldErrs: MutableState<FormFieldErrors?>,
    private val formError: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val primary: Color,
    private val pickingProject: MutableState<Boolean>,
    private val pickingAffaire: MutableState<Boolean>,
    private val minH: Double,
    private val autoAppliedFor: MutableState<Long?>,
    private val presencesEnabled: MutableState<Boolean>,
    private val detecting: MutableState<Boolean>,
    private val detectError: MutableState<String?>,
    private val maxH: Double,
    private val rangeTouched: MutableState<Boolean>,
    private val context: Context,
    private val confirmDelete: MutableState<Boolean>,
) {
    // Called like a composable function. The holders' values are read during composition, so any
    // write to a holder, by this form or by the delegated helpers, recomposes the parts that read
    // it.
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
          // The whole form scrolls; imePadding + navigationBarsPadding keep it clear of the
          // keyboard and the navigation bar.
          Column(
              Modifier
                  .fillMaxWidth()
                  .verticalScroll(rememberScrollState())
                  .padding(horizontal = KrmTheme.spacing)
                  .imePadding()
                  .navigationBarsPadding(),
              verticalArrangement = Arrangement.spacedBy(14.dp),
          ) {
              // The header row holds cancel on the left, the centered title taking the remaining
              // width, and a second confirm button on the right that runs the same save as the
              // bottom primary button.
              Row(verticalAlignment = Alignment.CenterVertically) {
                  TextButton(onClick = onDismiss) { Text("Annuler") }
                  // The title depends only on whether an entry was passed in: null means a new
                  // line is being created, otherwise the existing one is being edited.
                  Text(
                      if (existing == null) "Nouvelle ligne" else "Modifier la ligne",
                      modifier = Modifier.weight(1f),
                      style = KrmTheme.headingFont,
                      color = KrmTheme.Gray.g900,
                      textAlign = TextAlign.Center,
                  )
                  // The remember keys are the plain inputs, so the lambda is rebuilt when one of
                  // them changes. The MutableState holders are passed as objects rather than as
                  // their current values, so they need no keys and save receives the holders
                  // rather than a snapshot of their values.
                  val onConfirm = remember(scope, date, timeFmt, existing, presetInterventionId, schema, options, watched, onSave) {
                      {
                          save(
                              scope, date, timeFmt, existing, presetInterventionId, schema, options, watched, onSave,
                              linkedPresenceId, entryType, presences, affaireId, hours, projectId, taskId,
                              affaireMoCategoryId, description, useRange, start, end, billable, fieldErrs, formError,
                              busy,
                          )
                      }
                  }
                  // The header button is disabled while the form is invalid, while a save is in
                  // flight (busy) or when the week is locked.
                  TextButton(
                      onClick = onConfirm,
                      enabled = isValid && !busy.value && !weekLocked,
                  ) {
                      // When the form is invalid the label reads "Valider" in gray; because the
                      // button is also disabled in that state, it cannot be tapped.
                      Text(
                          if (!isValid) "Valider" else "Enregistrer",
                          color = if (isValid) primary else KrmTheme.Gray.g500,
                          fontWeight = FontWeight.Bold,
                      )
                  }
              }

              // The date string is shown exactly as passed in, with no parsing or formatting.
              Text(
                  date,
                  color = KrmTheme.Gray.g500,
                  style = KrmTheme.captionFont,
              )

              // The intervention attachment is announced only when creating a line with a preset
              // intervention; an edited entry never shows it, even if presetInterventionId is set.
              if (existing == null && presetInterventionId != null) {
                  // A null label still renders the prefix, followed by an empty string.
                  Text(
                      "Rattachée à l'intervention " + (presetInterventionLabel ?: ""),
                      style = KrmTheme.font(13, FontWeight.Medium),
                      color = KrmTheme.Gray.g700,
                  )
                  // The warning is optional and is shown only within the preset-intervention case.
                  presetInterventionWarning?.let {
                      Text(it, style = KrmTheme.font(13, FontWeight.Medium), color = KrmTheme.warningText)
                  }
              }

              // The local form error takes precedence over the server banner.
              val banner = formError.value ?: serverBanner
              // At most one banner is shown: for example, formError "Heures invalides" hides
              // whatever serverBanner holds until formError is set back to null.
              banner?.let { KrmErrorBanner(it) }

              // 2. Type de ligne.
              SectionTitle(fieldLabel(schema, entryType, "entry_type", "Type"))
              // When the schema makes entry_type read-only, the row is dimmed to half opacity. The
              // chips stay clickable, and the guard inside onSelect is what blocks the change.
              Row(
                  Modifier
                      .fillMaxWidth()
                      .horizontalScroll(rememberScrollState())
                      .alpha(if (TimesheetEntryForm.editable(schema, "entry_type")) 1f else 0.5f),
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.Top,
              ) {
                  // One chip is drawn per option, and a chip is selected when its code equals the
                  // current entryType value.
                  val entryTypes = options.entryTypes
                  for (t in entryTypes) {
                      val label = t.label
                      val selected = entryType.value == t.code
                      // Keyed on schema and the option so that the captured editability check and
                      // code stay current when either one changes.
                      val onSelect = remember(schema, t) {
                          {
                              // The editability is checked again at tap time, because the chip
                              // itself is never disabled.
                              if (TimesheetEntryForm.editable(schema, "entry_type")) {
                                  entryType.value = t.code
                              }
                          }
                      }
                      KrmChip(
                          label = label,
                          selected = selected,
                          onClick = onSelect,
                      )
                  }
              }
              // The error slot for entry_type is rendered whether or not a type is selected.
              FieldError(watched, fieldErrs, "entry_type")

              // 3. Projet (+ tâche) — uniquement pour une ligne "project".
              if (entryType.value == "project") {
                  SectionTitle(fieldLabel(schema, entryType, "project_id", "Projet"))
                  // The list size picks the widget: with 9 or more projects a picker row only
                  // raises pickingProject, while with 8 or fewer an inline KrmSelect offers them
                  // directly.
                  if (options.projects.size > 8) {
                      // The displayed value comes from the project parameter, which may be null
                      // when nothing is chosen yet.
                      val projectValue = project?.display
                      val projectEnabled = TimesheetEntryForm.editable(schema, "project_id")
                      // No keys are needed because the lambda only flips the pickingProject holder
                      // to true.
                      val onPick = remember {
                          { pickingProject.value = true }
                      }
                      KrmPickerRow(
                          label = "Projet",
                          value = projectValue,
                          enabled = projectEnabled,
                          onClick = onPick,
                      )
                  } else {
                      // The inline select shows "— Choisir —" until a project object is passed in.
                      val projectDisplay = project?.display ?: "— Choisir —"
                      val projectsList = options.projects
                      // Each option pairs the project id with its display text, and that id is
                      // what onChange receives.
                      val projectOptions = projectsList.map { p ->
                          p.id to (p.display)
                      }
                      val projectEnabled = TimesheetEntryForm.editable(schema, "project_id")
                      // Changing project also clears the task picked for the previous project.
                      val onChange = remember {
                          { id: Long ->
                              projectId.value = id
                              // Resetting taskId here keeps a task of the old project from staying
                              // selected under the new one.
                              taskId.value = null
                          }
                      }
                      KrmSelect(
                          label = "Projet",
                          displayValue = projectDisplay,
                          options = projectOptions,
                          enabled = projectEnabled,
                          onChange = onChange,
                      )
                  }
                  // The project error slot sits under both the picker and the select variants.
                  FieldError(watched, fieldErrs, "project_id")
                  // Tasks come from the passed-in project object, not from the projectId holder,
                  // so the list follows whatever project the caller resolved.
                  val tasks = project?.tasks ?: emptyList()
                  if (tasks.isNotEmpty()) {
                      val taskLabel = fieldLabel(schema, entryType, "task_id", "Tâche")
                      val taskEnabled = TimesheetEntryForm.editable(schema, "task_id")
                      // The label of the selected task is looked up by id. An untitled task with
                      // id 42 shows "Tâche #42", and an id that is not in the list shows "— Aucune
                      // —".
                      val taskDisplay = tasks
                          .firstOrNull { it.id == taskId.value }
                          ?.let { it.title ?: ("Tâche #" + it.id) }
                          ?: "— Aucune —"
                      // A null entry is placed first so that the user can clear the task; choosing
                      // it sets taskId to null.
                      val taskOptions = listOf<Pair<Long?, String?>>(
                          null to "— Aucune —",
                      ) + tasks.map { t ->
                          t.id to (t.title ?: ("Tâche #" + t.id))
                      }
                      val onChange = remember {
                          { id: Long? -> taskId.value = id }
                      }
                      KrmSelect(
                          label = taskLabel,
                          displayValue = taskDisplay,
                          options = taskOptions,
                          enabled = taskEnabled,
                          onChange = onChange,
                      )
                  }
                  // The task error is shown even when the project has no tasks and the task select
                  // is hidden.
                  FieldError(watched, fieldErrs, "task_id")
              }

              // 4. Affaire (+ catégorie MO) — uniquement pour une ligne "affaire".
              if (entryType.value == "affaire") {
                  SectionTitle(fieldLabel(schema, entryType, "affaire_id", "Affaire"))
                  // The warning appears only when there is neither any affaire to choose from nor
                  // a label for a current one.
                  if (affaires.isEmpty() && affaireLabel == null) {
                      Text(
                          "Aucune affaire disponible pour la saisie.",
                          color = KrmTheme.warning,
                          style = KrmTheme.captionFont,
                      )
                  } else {
                      // With a known affaireLabel but an empty affaires list, the row still shows
                      // the label but cannot be tapped.
                      val affaireEnabled = affaires.isNotEmpty() &&
                          TimesheetEntryForm.editable(schema, "affaire_id")
                      val onPick = remember {
                          { pickingAffaire.value = true }
                      }
                      KrmPickerRow(
                          label = "Affaire",
                          value = affaireLabel,
                          enabled = affaireEnabled,
                          onClick = onPick,
                      )
                      // MO categories come from the passed-in affaire object, and the select is
                      // hidden when it has none.
                      val moCategories = affaire?.moCategories ?: emptyList()
                      if (moCategories.isNotEmpty()) {
                          // When the schema declares affaire_mo_category_id, its label is taken
                          // through fieldLabel. Otherwise a fixed label marks the field as
                          // optional.
                          val moLabel = if (schema?.has("affaire_mo_category_id") == true) {
                              fieldLabel(
                                  schema,
                                  entryType,
                                  "affaire_mo_category_id",
                                  "Catégorie de MO",
                              )
                          } else {
                              "Catégorie de MO (optionnelle)"
                          }
                          val moEnabled = TimesheetEntryForm.editable(schema, "affaire_mo_category_id")
                          // The selected category is resolved by id against the current affaire's
                          // categories, falling back to "— Aucune —" when it is not found.
                          val moDisplay = moCategories
                              .firstOrNull { it.id == affaireMoCategoryId.value }
                              ?.display
                              ?: "— Aucune —"
                          // As with tasks, a leading null option lets the category be cleared.
                          val moOptions = listOf<Pair<Long?, String?>>(
                              null to "— Aucune —",
                          ) + moCategories.map { c ->
                              c.id to (c.display)
                          }
                          val onChange = remember {
                              { id: Long? -> affaireMoCategoryId.value = id }
                          }
                          KrmSelect(
                              label = moLabel,
                              displayValue = moDisplay,
                              options = moOptions,
                              enabled = moEnabled,
                              onChange = onChange,
                          )
                      }
                  }
                  // Both affaire-related error slots are rendered even when the warning text
                  // replaced the picker.
                  FieldError(watched, fieldErrs, "affaire_id")
                  FieldError(watched, fieldErrs, "affaire_mo_category_id")
                  // Detected presences are offered as a one-tap fill while a new entry has no affaire yet.
                  if (existing == null && affaireId.value == null && activePresences.isNotEmpty()) {
                      // One banner is drawn per active presence. Each shows the affaire title and
                      // range, for example "Affaire détectée : Chantier A 08:00–12:00".
                      activePresences.forEach { sugg ->
                          val suggLabel = "Affaire détectée : " + sugg.affaireTitle + " " +
                              sugg.range
                          // Null parts are dropped before joining. A confidence of 85 with a
                          // source label gives "confiance 85 % · <source>", and confidence alone
                          // gives "confiance 85 %".
                          val suggMeta = listOfNotNull(
                              sugg.confidence?.let { "confiance $it %" },
                              presenceSourceLabel(sugg.source),
                          )
                              .joinToString(" · ")
                          // Keyed on minH and the suggestion so that each banner's lambda applies
                          // its own presence. The final argument here is true, while the
                          // position-match banner further down passes false.
                          val onUse = remember(minH, sugg) {
                              {
                                  applyPresence(
                                      affaireId, affaireMoCategoryId, minH, useRange, start, end, hours,
                                      linkedPresenceId, autoAppliedFor, sugg, true,
                                  )
                              }
                          }
                          PresenceBanner(
                              suggLabel,
                              suggMeta,
                              "Utiliser",
                              onClick = onUse,
                          )
                      }
                  }
                  // Detection is offered only for a new line, and only while presencesEnabled is
                  // true; detectPresences receives that holder together with the others.
                  if (existing == null && presencesEnabled.value) {
                      // The lambda hands the detecting, detectError, presencesEnabled and
                      // presences holders to detectPresences, which is where any results or error
                      // come back.
                      val onDetect = remember(repository, scope, date, store) {
                          {
                              detectPresences(
                                  repository, scope, date, store, detecting, detectError, presencesEnabled,
                                  presences,
                              )
                          }
                      }
                      // The button is disabled while detecting is true, so a second detection
                      // cannot be started from here while one is running.
                      TextButton(
                          onClick = onDetect,
                          enabled = !detecting.value,
                      ) {
                          // While detection runs, the button shows a small spinner and
                          // "Détection…" in place of the location icon and label.
                          if (detecting.value) {
                              CircularProgressIndicator(
                                  strokeWidth = 2.dp,
                                  modifier = Modifier.size(14.dp),
                              )
                              Spacer(Modifier.width(6.dp))
                              Text("Détection…")
                          } else {
                              Icon(
                                  Icons.Filled.MyLocation,
                                  contentDescription = null,
                                  tint = primary,
                                  modifier = Modifier.size(14.dp),
                              )
                              Spacer(Modifier.width(6.dp))
                              Text("Détecter sur place", color = primary, fontWeight = FontWeight.SemiBold)
                          }
                      }
                      // Any detection error is shown under the button, prefixed with "Détection
                      // impossible : ".
                      detectError.value?.let { error ->
                          Text(
                              "Détection impossible : " + error,
                              color = KrmTheme.danger,
                              style = KrmTheme.captionFont,
                          )
                      }
                  }
              }

              // 5. Durée — heures rapides + horaires optionnels.
              SectionTitle("Durée")
              // The hours field and the quick chips share this editability flag.
              val hOk = TimesheetEntryForm.editable(schema, "hours")
              // The range switch and both time pickers need both start_time and end_time to be
              // editable.
              val rOk = TimesheetEntryForm.editable(schema, "start_time") &&
                  TimesheetEntryForm.editable(schema, "end_time")
              val labelH = fieldLabel(schema, entryType, "hours", "Heures")
              // The field always shows hours.value.toString(), so 7.5 appears as "7.5".
              KrmFormRow(
                  label = labelH,
                  modifier = Modifier.alpha(if (hOk) 1f else 0.5f),
                  valueContent = {
                      OutlinedTextField(
                          value = hours.value.toString(),
                          onValueChange = { raw ->
                              raw.replace(',', '.').toDoubleOrNull()?.let { v ->
                                  hours.value = v.coerceIn(minH, maxH)
                                  // Only a parseable edit is stored. A comma is accepted as the
                                  // decimal mark, and the value is clamped into [minH, maxH],
                                  // which requires minH <= maxH or coerceIn throws. With bounds
                                  // 0.5 and 12, typing "15" stores 12.0. Unparseable text such as
                                  // an empty field is ignored, and the displayed value snaps back
                                  // to the stored hours.
                                  rangeTouched.value = true
                              }
                          },
                          enabled = hOk,
                          singleLine = true,
                          leadingIcon = {
                              Icon(
                                  Icons.Filled.AccessTime,
                                  contentDescription = null,
                                  tint = KrmTheme.Gray.g500,
                              )
                          },
                          suffix = {
                              Text(
                                  "h",
                                  color = KrmTheme.Gray.g500,
                              )
                          },
                          modifier = Modifier.width(110.dp),
                      )
                  },
              )

              Row(
                  Modifier
                      .horizontalScroll(rememberScrollState())
                      .alpha(if (hOk) 1f else 0.5f),
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.Top,
              ) {
                  // The preset durations are 1, 2, 4, 7 and 8 hours; each chip label comes from
                  // fmtHours.
                  for (v in listOf(1.0, 2.0, 4.0, 7.0, 8.0)) {
                      val chipLabel = fmtHours(v)
                      // Selection uses exact Double equality, so 7.0 highlights the 7 h chip while
                      // 7.5 highlights none.
                      val selected = hours.value == v
                      // Keyed on hOk and the value, so the captured editability check follows
                      // schema changes.
                      val onPick = remember(hOk, v) {
                          {
                              // Chip values are written as they are, without the minH/maxH clamp
                              // that the text field applies.
                              if (hOk) {
                                  hours.value = v
                                  rangeTouched.value = true
                              }
                          }
                      }
                      KrmSoftChip(
                          label = chipLabel,
                          selected = selected,
                          onClick = onPick,
                      )
                  }
              }
              FieldError(watched, fieldErrs, "hours")

              // Turning the range switch on or off always marks the range as touched.
              KrmFormRow(
                  label = "Préciser une plage horaire",
                  valueContent = {
                      Switch(
                          checked = useRange.value,
                          onCheckedChange = {
                              useRange.value = it
                              if (!it) {
                                  // Switching the range off clears both times, so a later save
                                  // sees no leftover start or end.
                                  start.value = null
                                  end.value = null
                              }
                              rangeTouched.value = true
                          },
                          enabled = rOk,
                      )
                  },
              )
              // The two time pickers exist only while the range is enabled.
              if (useRange.value) {
                  KrmFormRow(
                      label = fieldLabel(schema, entryType, "start_time", "Début"),
                      valueContent = {
                          TextButton(
                              onClick = {
                                  val initial = start.value ?: LocalTime.of(9, 0)
                                  TimePickerDialog(
                                      context,
                                      { _, h, m ->
                                          val picked = LocalTime.of(h, m)
                                          // The picker opens on the current start time, or on
                                          // 09:00 when there is none, and uses the 24-hour format.
                                          start.value = picked
                                          if (end.value == null) {
                                              // The end time is filled only when it is still
                                              // empty. Starting at 08:30 with 7.5 hours gives 450
                                              // minutes and an end of 16:00. toLong truncates, so
                                              // 1.99 hours adds 119 minutes, and LocalTime wraps
                                              // past midnight, so 20:00 plus 8 hours gives 04:00.
                                              end.value = picked.plusMinutes((hours.value * 60).toLong())
                                          }
                                          // Picking a start time also marks the range as touched.
                                          rangeTouched.value = true
                                      },
                                      initial.hour,
                                      initial.minute,
                                      true,
                                  ).show()
                              },
                              enabled = rOk,
                          ) {
                              Text(
                                  start.value?.format(timeFmt)
                                      ?: "—",
                                  fontWeight = FontWeight.Medium,
                              )
                          }
                      },
                  )
                  // The end picker opens on the end time, else on start plus hours, else on 10:00,
                  // and it never changes the start.
                  KrmFormRow(
                      label = fieldLabel(schema, entryType, "end_time", "Fin"),
                      valueContent = {
                          TextButton(
                              onClick = {
                                  val initial = end.value
                                      ?: start.value?.plusMinutes((hours.value * 60).toLong())
                                      ?: LocalTime.of(10, 0)
                                  TimePickerDialog(
                                      context,
                                      { _, h, m ->
                                          end.value = LocalTime.of(h, m)
                                          rangeTouched.value = true
                                      },
                                      initial.hour,
                                      initial.minute,
                                      true,
                                  ).show()
                              },
                              enabled = rOk,
                          ) {
                              Text(
                                  end.value?.format(timeFmt)
                                      ?: "—",
                                  fontWeight = FontWeight.Medium,
                              )
                          }
                      },
                  )
              }
              // The time error slots sit outside the range block, so they still show when the
              // range is switched off.
              FieldError(watched, fieldErrs, "start_time")
              FieldError(watched, fieldErrs, "end_time")

              // Suggestion d'heures issue de la détection par position, en création comme en modification.
              matchedPresence?.let { presence ->
                  val presenceLabel = "Détecté par la position (" +
                      (presenceSourceLabel(presence.source)) + ") : " +
                      (presence.range)
                  // This meta line adds the suggested hours and a non-blank vehicle to the
                  // confidence, for example "confiance 90 % · 7 h · <vehicle>".
                  val presenceMeta = listOfNotNull(
                      presence.confidence?.let { "confiance $it %" },
                      presence.suggestedHours?.let { fmtHours(it) },
                      presence.vehicle?.takeIf { it.isNotBlank() },
                  )
                      .joinToString(" · ")
                  // Same helper as the affaire suggestions, but with false as the final argument.
                  // The banner appears whenever matchedPresence is non-null, for new and existing
                  // lines alike.
                  val onUse = remember(minH, presence) {
                      {
                          applyPresence(
                              affaireId, affaireMoCategoryId, minH, useRange, start, end, hours,
                              linkedPresenceId, autoAppliedFor, presence, false,
                          )
                      }
                  }
                  PresenceBanner(
                      presenceLabel,
                      presenceMeta,
                      "Utiliser",
                      onClick = onUse,
                  )
              }

              // Restores the range originally detected for an existing entry.
              existing?.presence?.let { originPresence ->
                  val presenceLabel = "Heures détectées à l'origine : " +
                      (originPresence.range)
                  // Built like the suggestion meta: null confidence or source label parts are
                  // dropped before joining with " · ".
                  val presenceMeta = listOfNotNull(
                      originPresence.confidence?.let { "confiance $it %" },
                      presenceSourceLabel(originPresence.source),
                  )
                      .joinToString(" · ")
                  // Restoring the original range is blocked for a locked week; the position-match
                  // banner above passes no such flag.
                  val presenceEnabled = !weekLocked
                  val onUse = remember(minH, originPresence) {
                      {
                          // The presence's own arrival and departure times are passed to
                          // applyRange together with minH and the range, time and hours holders.
                          applyRange(
                              minH,
                              useRange,
                              start,
                              end,
                              hours,
                              originPresence.arrivedAt,
                              originPresence.leftAt,
                          )
                          // Set after applyRange, so the restored range counts as a user change,
                          // just as a manual edit does.
                          rangeTouched.value = true
                      }
                  }
                  PresenceBanner(
                      presenceLabel,
                      presenceMeta,
                      "Rétablir",
                      presenceEnabled,
                      onUse,
                  )
              }

              // 6. Détail.
              SectionTitle("Détail")
              // clipDescription receives both the previous and the proposed text, and its result
              // replaces the description; keyed on schema because the clipping depends on it.
              val onDescriptionChange = remember(schema) {
                  { it: String ->
                      description.value = TimesheetEntryForm
                          .clipDescription(schema, description.value, it)
                  }
              }
              // A null entryType is passed as an empty string when choosing the placeholder.
              KrmTextField(
                  label = null,
                  value = description.value,
                  onValueChange = onDescriptionChange,
                  placeholder = TimesheetEntryForm.descriptionPlaceholder(schema, entryType.value.orEmpty()),
                  capitalization = KeyboardCapitalization.Sentences,
                  singleLine = false,
                  minLines = 2,
                  enabled = TimesheetEntryForm.editable(schema, "description"),
              )
              FieldError(watched, fieldErrs, "description")

              // 7. Facturable — only meaningful for a "project" entry.
              if (entryType.value == "project") {
                  // The billable switch is shown only for "project" lines, so the billable value
                  // is left unchanged for other types.
                  KrmFormRow(
                      label = fieldLabel(schema, entryType, "is_billable", "Facturable"),
                      valueContent = {
                          Switch(
                              checked = billable.value,
                              onCheckedChange = { billable.value = it },
                              enabled = TimesheetEntryForm.editable(schema, "is_billable"),
                          )
                      },
                  )
                  FieldError(watched, fieldErrs, "is_billable")
              }

              // Warns when the schema does not allow submitting this entry.
              if (!TimesheetEntryForm.canSubmit(schema)) {
                  // This is only a warning; submission is gated by isValid and weekLocked, not by
                  // canSubmit directly.
                  Text(
                      "Votre compte ne permet pas d'enregistrer cette ligne.",
                      color = KrmTheme.warning,
                      style = KrmTheme.captionFont,
                  )
              }
              if (weekLocked) {
                  // This notice accompanies the disabled save buttons and the hidden delete button
                  // for a locked week.
                  Text(
                      "Semaine verrouillée : lecture seule.",
                      color = KrmTheme.warning,
                      style = KrmTheme.captionFont,
                  )
              }
              // Primary submit + delete for an existing entry of an unlocked week.
              val onSubmit = remember(scope, date, timeFmt, existing, presetInterventionId, schema, options, watched, onSave) {
                  {
                      // Identical to the header's onConfirm, with the same keys and the same
                      // arguments, so both buttons trigger the same save.
                      save(
                          scope, date, timeFmt, existing, presetInterventionId, schema, options, watched, onSave,
                          linkedPresenceId, entryType, presences, affaireId, hours, projectId, taskId,
                          affaireMoCategoryId, description, useRange, start, end, billable, fieldErrs, formError,
                          busy,
                      )
                  }
              }
              // busy drives the label and the loading indicator, while enablement depends only on
              // isValid and weekLocked.
              KrmPrimaryButton(
                  text = if (busy.value) "Enregistrement…" else "Enregistrer",
                  icon = Icons.Filled.Check,
                  loading = busy.value,
                  enabled = isValid && !weekLocked,
                  onClick = onSubmit,
              )
              // Delete is offered only for an existing entry in an unlocked week.
              if (existing != null && !weekLocked) {
                  // The lambda only raises the confirmDelete flag; nothing is deleted here.
                  val onDelete = remember {
                      { confirmDelete.value = true }
                  }
                  KrmSecondaryButton(
                      text = "Supprimer cette ligne",
                      accent = KrmTheme.danger,
                      onClick = onDelete,
                  )
              }

              // Adds bottom room below the last button inside the scroll.
              Spacer(Modifier.height(16.dp))
          }
    }
}
