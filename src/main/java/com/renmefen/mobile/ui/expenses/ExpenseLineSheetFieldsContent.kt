/*
 * Renders the category, date and description inputs of an expense line sheet as a column with 10
 * dp spacing. The caller owns every MutableState passed to the constructor. The two picker rows
 * only set showCategoryPicker or showDatePicker to true, so showing the pickers and storing the
 * chosen category or date happen elsewhere. Each field is followed by ExpenseLineSheetErr with the
 * same key used for its label and enabled flag, so those key strings must match.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme

import java.time.LocalDate

internal class ExpenseLineSheetFieldsContent(
    private val shownCategories: List<ExpenseCategory>,
    private val sc: ServerFormSchema?,
    private val isMileage: Boolean,
    private val category: MutableState<ExpenseCategory?>,
    private val showCategoryPicker: MutableState<Boolean>,
    private val watched: Map<String, Any?>,
    private val lineIssues: Map<String, String>,
    private val fieldErrs: MutableState<FormFieldErrors?>,
    private val date: MutableState<LocalDate>,
    private val showDatePicker: MutableState<Boolean>,
    private val description: MutableState<String>,
) {
            @Composable
                        operator
            /**
             * As an operator extension on ColumnScope, the caller can invoke an instance like a
             * function inside an existing Column.
             */
            fun ColumnScope.invoke() {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Copies the schema into a local so every call below reads the same value.
                    val s = sc
                    // The category picker is disabled whenever shownCategories is empty, even if
                    // the schema enables the field.
                    KrmPickerRow(label = fieldLabel(s, category, "category_id", "Catégorie"), value = category.value?.displayName, onClick = { showCategoryPicker.value = true }, enabled = shownCategories.isNotEmpty() && isFieldEnabled(s, "category_id"))
                    ExpenseLineSheetErr(watched, lineIssues, fieldErrs, category, "category_id")
                    // Reads the state once into a local so the null check below smart-casts c.
                    val c = category.value
                    if (c != null) {
                        // Informational hints shown under the selected category
                        val hints =
                            listOfNotNull(
                                if (c.isMileage == true) "Indemnité kilométrique (barème fiscal)" else null,
                                if (c.requiresReceipt == true) "Justificatif obligatoire" else null,
                                ExpenseLineForm.maxAmount(s, c)?.let { "Plafond ${expenseFmtMoney(it)}" },
                            )
                        // Hints are joined with " · ", so a mileage category that also requires a
                        // receipt shows both texts on one line. When none apply, no caption is
                        // drawn.
                        if (hints.isNotEmpty()) {
                            Text(text = hints.joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        }
                    }

                    // Only the first character of the formatted date is upper-cased. The rest
                    // keeps the formatter's casing.
                    KrmPickerRow(label = fieldLabel(s, category, "date", "Date"), value = date.value.format(lineDateFmt).replaceFirstChar { it.uppercase() }, onClick = { showDatePicker.value = true }, enabled = isFieldEnabled(s, "date"))
                    ExpenseLineSheetErr(watched, lineIssues, fieldErrs, category, "date")

                    KrmTextField(
                        label = fieldLabel(s, category, "description", "Description"),
                        value = description.value,
                        onValueChange = { description.value = ExpenseLineForm.clipDescription(s, description.value, it) },
                        placeholder = if (isMileage) "Ex. Trajet agence → chantier Dupont" else "Ex. Déjeuner client",
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Next,
                        enabled = isFieldEnabled(s, "description"),
                    )
                    ExpenseLineSheetErr(watched, lineIssues, fieldErrs, category, "description")
                }
            }
}
