package com.renmefen.mobile.ui.expenses

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.projects.ProjSearchSheet
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Section « Rattachement » : Affaire + Client, cachés s'ils n'apparaissent pas dans la forme serveur,
 * avec une indication tant qu'un rattachement est requis à la soumission.
 */
@Composable
fun ExpenseLinkFields(
    schema: ServerFormSchema?,
    affaire: Pair<Long, String>?,
    customer: Pair<Long, String>?,
    onAffaire: (Pair<Long, String>?) -> Unit,
    onCustomer: (Pair<Long, String>?) -> Unit,
    /** Erreur par champ, indexée par la clé du champ. */
    errorOf: (String) -> String? = { null },
    /** Valeur héritée de la note, affichée si non nulle : la ligne la reprend si le champ reste vide. */
    inherited: String? = null,
    showSubmitHint: Boolean = true,
) {
    // Returning here hides the whole section, header included, when the schema shows neither
    // field.
    if (!ExpenseLinks.anyShown(schema)) return

    val api = LocalAuthStore.current
    // Key of the field whose picker sheet is open; null means no sheet.
    var picking by remember { mutableStateOf<String?>(null) }

    Text(
        "RATTACHEMENT",
        color = KrmTheme.Gray.textMuted,
        style = KrmTheme.labelFont,
    )

    for (key in ExpenseLinks.KEYS) {
        if (!ExpenseLinks.shown(schema, key)) continue
        // Any shown key other than "affaire_id" is treated as the customer field.
        val value = if (key == "affaire_id") affaire else customer
        KrmPickerRow(
            label = ExpenseLinks.label(schema, key) +
                if (ExpenseLinks.requiredOnSubmit(schema, key)) " *" else "",
            value = value?.second,
            placeholder = "Aucun",
            enabled = ExpenseLinks.editable(schema, key),
            onClick = { picking = key },
        )
        FieldErrorText(errorOf(key))
        // The submit hint is skipped when showSubmitHint is false or the field already has an
        // error, so at most one message follows a row.
        if (showSubmitHint) {
            ExpenseLinks.submitHint(schema, key)?.let { hint ->
                // L'indication n'est affichée qu'en l'absence d'erreur sur le champ.
                if (errorOf(key) == null) {
                    Text(hint, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                }
            }
        }
    }
    if (inherited != null) {
        Text(
            "Si laissé vide, la ligne reprend celui de la note — $inherited",
            color = KrmTheme.Gray.textMuted,
            style = KrmTheme.captionFont,
        )
    }

    // The sheet is shown only while picking holds a field key, and onDismiss resets it to null.
    // The session is read when the sheet is composed, and without one every search yields an empty
    // list.
    picking?.let { key ->
        val session = api.session
        val isAffaire = key == "affaire_id"
        ProjSearchSheet(
            title = if (isAffaire) "Affaire" else "Client",
            placeholder = if (isAffaire) "Rechercher une affaire…" else "Rechercher un client…",
            onDismiss = { picking = null },
            search = { query ->
                if (session == null) emptyList() else ExpenseLinks.search(session, schema, key, query)
            },
            noneLabel = if (isAffaire) "Aucune affaire" else "Aucun client",
            onNone = { if (isAffaire) onAffaire(null) else onCustomer(null) },
            onPick = { id, name ->
                if (isAffaire) onAffaire(id to name) else onCustomer(id to name)
            },
        )
    }
}
