/*
 * Renders the validation form for one material item: an optional error banner, the item label, a
 * quantity field and two price fields, and a confirm button. All text and the error message live
 * in MutableState objects owned by the caller, so the entered values survive recomposition and the
 * caller decides when to clear them. On click, the three strings are parsed, and either an error
 * message is stored or the parsed values go to onSubmit.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.affaires.AffaireForm.parseNum
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun ColumnScope.MaterialValidateSheetContent(
    m: MatItem,
    onSubmit: (Double?, Double?, Double?) -> Unit,
    errorState: MutableState<String?>,
    qtyState: MutableState<String>,
    sellState: MutableState<String>,
    costState: MutableState<String>,
) {
    // The banner shows whatever message was last stored, by the caller or by the click check
    // below, and stays until someone sets errorState back to null.
    val error = errorState.value
    if (error != null) {
        KrmErrorBanner(error)
    }
    Text(
        m.label ?: "Matériel",
        color = KrmTheme.Gray.g900,
        style = KrmTheme.font(15, FontWeight.SemiBold),
    )
    KrmTextField(
        "Quantité",
        qtyState.value,
        remember { { v: String -> qtyState.value = v } },
        keyboardType = KeyboardType.Decimal,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmTextField(
            "Prix de vente HT",
            sellState.value,
            remember { { v: String -> sellState.value = v } },
            modifier = Modifier.weight(0.5f),
            keyboardType = KeyboardType.Decimal,
        )
        KrmTextField(
            "Prix d'achat HT",
            costState.value,
            remember { { v: String -> costState.value = v } },
            modifier = Modifier.weight(0.5f),
            keyboardType = KeyboardType.Decimal,
        )
    }
    KrmPrimaryButton(
        "Valider",
        icon = Icons.Filled.CheckCircle,
        onClick = remember(onSubmit) {
            {
                val q = parseNum(qtyState.value)
                val s = parseNum(sellState.value)
                val c = parseNum(costState.value)
                // Blank fields are submitted as null; only non-blank unparsable values are rejected
                if (qtyState.value.isNotBlank() && q == null ||
                    sellState.value.isNotBlank() && s == null ||
                    costState.value.isNotBlank() && c == null
                ) {
                    // onSubmit is skipped here, so the fields keep the entered text for
                    // correction.
                    errorState.value = "Valeur illisible."
                } else {
                    onSubmit(q, s, c)
                }
            }
        },
    )
}
