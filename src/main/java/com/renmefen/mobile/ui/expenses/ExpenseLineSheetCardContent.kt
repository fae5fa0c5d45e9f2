/*
 * Renders the mileage part of an expense-line sheet: a distance field, a row of fiscal-power
 * chips, the rate line and a computed amount, with an error slot under each input. User edits go
 * straight into the caller's distanceState and cvState. The rate and ikAmount are not derived
 * here; they arrive as parameters, so the caller must recompute them from those states for the
 * summary row to follow edits.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

/**
 * Extends ColumnScope because the rate Text uses Modifier.weight inside a Row, and the weight
 * modifier is available in RowScope.
 */
@Composable
internal fun ColumnScope.ExpenseLineSheetCardContent(
    schema: ServerFormSchema,
    categoryState: MutableState<ExpenseCategory>,
    distanceState: MutableState<String>,
    watched: Map<String, Any?>,
    lineIssues: Map<String, String>,
    fieldErrsState: MutableState<FormFieldErrors>,
    cvOptions: List<String>,
    cvState: MutableState<String>,
    rate: Double?,
    ikAmount: Double?,
    primary: Color,
) {
    // Every field label and enabled flag is read from the server schema, so the same form can
    // relabel or lock inputs per category without code changes here.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Distance km.
        KrmTextField(
            label = fieldLabel(schema, categoryState, "distance_km", "Distance (km)"),
            value = distanceState.value,
            onValueChange = remember { { v: String -> distanceState.value = v } },
            placeholder = "0",
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done,
            enabled = isFieldEnabled(schema, "distance_km"),
        )
        // The error line follows its own field and is keyed by the same "distance_km" name that
        // the label and enabled lookups use.
        ExpenseLineSheetErr(watched, lineIssues, fieldErrsState, categoryState, "distance_km")

        // Puissance fiscale.
        KrmSectionLabel(
            fieldLabel(schema, categoryState, "vehicle_power_cv", "Puissance fiscale"),
            Modifier.padding(0.dp),
        )
        // A disabled power field is still drawn, at half opacity, so the current choice stays
        // readable; the click guard below is what actually blocks changes.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .alpha(if (isFieldEnabled(schema, "vehicle_power_cv")) 1f else 0.5f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is selected only when its option string equals cvState exactly, so a stored
            // value missing from cvOptions leaves no chip highlighted.
            cvOptions.forEach { opt ->
                KrmChip(
                    label = "$opt CV",
                    selected = cvState.value == opt,
                    onClick =
                        remember(schema, opt) { {
                            // The enabled check runs at click time, and the remember keys on
                            // schema and opt rebuild the lambda when either changes, so a schema
                            // that locks the field takes effect on the next tap.
                            if (isFieldEnabled(schema, "vehicle_power_cv")) cvState.value = opt
                        } },
                )
            }
        }
        ExpenseLineSheetErr(watched, lineIssues, fieldErrsState, categoryState, "vehicle_power_cv")

        // Barème + indemnité calculée.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With Locale.FRANCE and "%.3f", a rate of 0.636 shows as "Barème : 0,636 €/km". A
            // null rate names the selected power in the message instead.
            Text(
                text =
                    if (rate != null) {
                        "Barème : ${String.format(
                            Locale.FRANCE,
                            "%.3f",
                            rate,
                        )} €/km"
                    } else {
                        "Barème indisponible pour ${cvState.value} CV"
                    },
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                modifier = Modifier.weight(1f),
            )
            // A null amount shows a dash rather than zero, so a missing calculation is not
            // mistaken for a real zero amount.
            Text(
                text = if (ikAmount != null) expenseFmtMoney(ikAmount) else "—",
                style = KrmTheme.font(17, FontWeight.Bold),
                color = primary,
            )
        }
        // The figure above is only shown for guidance; this note tells the user that the server
        // settles the final amount.
        Text(
            text = "Le montant définitif est calculé par le serveur selon le barème en vigueur.",
            style = KrmTheme.captionFont,
            color = KrmTheme.Gray.textMuted,
        )
    }
}
