/*
 * Renders the form for editing one personal-info slot inside a bottom sheet, with one input per
 * entry in keys followed by a submit button. Every piece of form state lives in a MutableState
 * holder passed in by the caller. The sheet reads those holders during composition and writes back
 * to them from callbacks, so the parent screen sees every edit. Marital status opens a picker by
 * raising pickingMarital, the attachment key shows the picked files, and every other key becomes a
 * text field whose edits may be clipped by the schema. Tapping the button hands the repository,
 * flags and all the holders to submit.
 */
package com.renmefen.mobile.ui.personalinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.FilePicker
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.PickedFilesField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormField
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * PersonalInfoSheetContent — bottom-sheet contents for editing a single
 * personal-info slot.
 *
 * The shared state and callbacks captured from the parent screen are passed
 * through as parameters.
 */
internal class PersonalInfoSheetContent(
  private val kind: String,
  private val page: PersonalInfoPage?,
  private val keys: List<String>,
  private val maritalItems: List<KrmPickerItem<String>>,
  private val locked: Boolean,
  private val attachField: ServerFormField?,
  private val picker: FilePicker,
  private val values: MutableState<Map<String, String>>,
  private val schema: ServerFormSchema?,
  private val repository: PersonalInfoRepository?,
  private val attachRequired: Boolean,
  private val scope: CoroutineScope,
  private val onSubmitted: (String) -> Unit,
  private val store: AuthStore,
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val pickingMarital: MutableState<Boolean>,
  private val fieldErrs: MutableState<FormFieldErrors>,
  private val files: MutableState<List<PickedFile>>,
  private val pickError: MutableState<String?>,
) {

  /**
   * As an operator, the instance is called like a function with the sheet's ColumnScope, so the
   * parent can compose it directly inside its sheet content.
   */
  @Composable
  operator fun invoke(sheetScope: ColumnScope) {
    with(sheetScope) {
        // The two padding calls stack: KrmTheme.spacing on both sides, then an extra 16dp at the
        // bottom only.
        Column(
          Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            // Lift the sheet above the keyboard and clear the navigation-bar
            // inset so the submit button stays reachable.
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
            .padding(bottom = 16.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // The bank slot gets a fixed title. Every other kind shows its PersonalInfoLogic title
          // lowercased after the colon.
          Text(
            if (kind == "bank") "Modifier mon RIB"
            else "Modifier : ${PersonalInfoLogic.title(kind).lowercase()}",
            color = KrmTheme.Gray.g900, style = KrmTheme.headingFont,
          )
          Text(
            "Vos modifications ne sont appliquées qu'après validation par l'administration.",
            color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
          )
          // The "== true" check means a null page, a null stepUp or a false flag all skip this
          // notice.
          if (kind == "bank" && page?.stepUp?.bankRequired == true) {
            // The page requires the password again for a bank change.
            Text(
              "Pour modifier votre RIB, votre mot de passe vous sera redemandé.",
              color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
            )
          }
          // Reading error.value here makes the banner appear or vanish whenever the caller sets or
          // clears the error.
          error.value?.let { KrmErrorBanner(it) }
          // The order of keys sets the order of the fields on screen. The "return@forEach" calls
          // act as "continue" for the special keys.
          keys.forEach { key ->
            // Marital status is chosen from a fixed list through a picker.
            if (key == "marital_status") {
              Text(
                label(schema, attachRequired, key),
                color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold),
              )
              // The row shows the title of the picker item whose key matches the stored value. If
              // no item matches, it shows the raw stored value when that value is non-blank. For
              // example, a stored "x" with no matching item displays "x", and an empty value
              // displays nothing.
              KrmPickerRow(
                "Situation",
                maritalItems.firstOrNull { it.key == values.value[key] }?.title
                  ?: values.value[key]?.takeIf { it.isNotBlank() },
                enabled = !busy.value && !locked,
                onClick = remember { { pickingMarital.value = true } },
              )
              // Field-level errors appear under the picker row, as they do for text fields.
              Err(fieldErrs, values, files, key)
              return@forEach
            }
            // Supporting document picked from the device.
            if (key == "attachment") {
              // Removing a file takes it out of the list with the list minus operator. Because
              // "required" is tied to an empty list, the flag clears as soon as one file is
              // picked. The error lookup gets the values map plus the current file count, for
              // example "attachment" to 2. This makes the map's value type wider than String.
              PickedFilesField(
                label = label(schema, attachRequired, key),
                files = files.value,
                picker = picker,
                onRemove = remember { { f: PickedFile -> files.value = files.value - f } },
                hint = attachField?.maxKb?.let { kb ->
                  "Taille maximale : ${ServerFormValues.sizeLabel(kb)}."
                },
                required = files.value.isEmpty(),
                enabled = !busy.value && !locked,
                // A local pick failure takes precedence over the server's field error.
                error = pickError.value
                  ?: fieldErrs.value.message(key, values.value + ("attachment" to files.value.size)),
              )
              // Errors for the attachment are shown inside PickedFilesField itself, so this key
              // makes no separate Err call.
              return@forEach
            }
            // The change lambda is rebuilt only when values, key or schema change. It reads
            // values.value at call time, so clip always receives the stored value before the edit.
            // With no schema, the typed text is stored unchanged.
            KrmTextField(
              label = label(schema, attachRequired, key),
              value = values.value[key].orEmpty(),
              // The schema may clip the new value before it is stored.
              onValueChange = remember(values, key, schema) {
                { v: String ->
                  set(values, key, schema?.clip(key, values.value[key].orEmpty(), v) ?: v)
                }
              },
              keyboardType = when {
                key == "postal_code" -> KeyboardType.Text
                // IBAN and BIC use an ASCII keyboard with all-caps capitalization. Every other
                // key, postal code included, capitalizes words.
                key == "bic" || key == "iban" -> KeyboardType.Ascii
                key == "dependent_children" -> KeyboardType.Number
                else -> KeyboardType.Text
              },
              capitalization = if (key == "iban" || key == "bic") KeyboardCapitalization.Characters
                else KeyboardCapitalization.Words,
              enabled = !busy.value && !locked,
              placeholder = if (key == "iban") "FR76 …" else "",
            )
            Err(fieldErrs, values, files, key)
          }
          // Being locked also disables every input and the button. This text tells the user why.
          if (locked) {
            Text(
              "Votre compte ne permet pas de proposer cette modification.",
              color = KrmTheme.warning, style = KrmTheme.captionFont,
            )
          }
          // Whether the button is enabled depends only on having a repository and not being
          // locked. The busy flag drives only its loading state.
          KrmPrimaryButton(
            "Envoyer la demande",
            loading = busy.value,
            enabled = repository != null && !locked,
            onClick = remember(
              repository, locked, kind, schema, attachRequired, scope, values, onSubmitted, store,
            ) {
              {
                // The holders themselves are passed, not their current values, so submit works on
                // the same state this sheet renders. Busy, files, fieldErrs and error are not
                // remember keys, so the cached lambda keeps the holders it first captured.
                submit(
                  repository, locked, kind, schema, attachRequired, scope, busy, values,
                  files, fieldErrs, error, onSubmitted, store,
                )
              }
            },
          )
        }
    }
  }
}
