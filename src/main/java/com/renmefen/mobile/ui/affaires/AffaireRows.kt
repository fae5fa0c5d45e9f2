/*
 * Holds small composables shared by affaire screens (text links, a date row, an info banner, a key
 * figure), label helpers that fall back to generic or raw text, and openEntrySheet. openEntrySheet
 * prepares a new time entry on the affaire. It loads timesheet options only when the caller's
 * holder is still empty, pre-selects the matching affaire and sets entryTarget last. All of its
 * outputs go into MutableState holders owned by the caller.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDisplay
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lien d'action texte (Valider, Supprimer…). */
@Composable
internal fun ActionLink(text: String, color: Color = krmPrimary, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the text is also tappable.
    Text(
        text,
        Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp),
        color = color,
        style = KrmTheme.font(13, FontWeight.SemiBold),
    )
}

/** Ligne de date cliquable : ouvre le sélecteur. */
@Composable
internal fun DateRow(label: String, value: String?, onPick: () -> Unit) {
    // The whole card reacts to onPick; card padding is zero because the Row sets its own inner
    // spacing.
    KrmCard(padding = 0.dp, onClick = onPick) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.CalendarMonth, null, tint = KrmTheme.Gray.g400)
            Text(label, Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.font(14, FontWeight.Medium))
            // A null value shows a grey "Choisir". A non-null value that docFmtDate cannot format
            // also shows "Choisir", but in the dark colour.
            Text(docFmtDate(value) ?: "Choisir", color = if (value == null) KrmTheme.Gray.g400 else KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
        }
    }
}

/** Bandeau d'information, avec un titre facultatif. */
@Composable
internal fun InfoBanner(text: String, title: String? = null, modifier: Modifier = Modifier) {
    KrmCard(modifier, containerColor = KrmTheme.soft(KrmTheme.info), borderColor = KrmTheme.soft(KrmTheme.info)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Info, null, tint = KrmTheme.info)
            Column {
                // A null or blank title adds no line, so the banner then shows only the caption
                // text.
                title?.takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold)) }
                Text(text, color = KrmTheme.Gray.g700, style = KrmTheme.captionFont)
            }
        }
    }
}

/** Chiffre clé : libellé au-dessus, valeur colorée. */
@Composable
internal fun Stat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1)
        Text(value, color = color, style = KrmTheme.font(16, FontWeight.Bold))
    }
}

/** Message d'erreur d'un appel terrain de l'affaire. */
internal fun fieldError(store: AuthStore, e: Throwable): String = store.errorText(e)

/** Libellé du rôle d'un membre ; le responsable de l'affaire l'emporte. */
internal fun roleLabel(role: String?, roleLabel: String?, isManager: Boolean): String =
    if (isManager) "Responsable" else KrmDisplay.memberRoleLabel(role, roleLabel) ?: "Membre"

/** Libellé du statut d'un devis ou d'une facture, la valeur brute si inconnue. */
internal fun commercialStatusLabel(status: String?): String? = KrmEnums.label("document_status", status) ?: status

/**
 * Ouvre la saisie d'heures sur l'affaire : charge les options une fois, retient l'affaire
 * (par son uuid) puis cible une nouvelle saisie du jour.
 */
internal fun openEntrySheet(
    tsRepo: TimesheetRepository, scope: CoroutineScope, store: AuthStore, tsLoading: MutableState<Boolean>,
    tsOptions: MutableState<TsOptions?>, uuid: String, error: MutableState<String?>, presetAffaireId: MutableState<Long?>,
    entryError: MutableState<String?>, entryCause: MutableState<Throwable?>, entryTarget: MutableState<EditTarget?>,
) {
    // Returns immediately; tsLoading covers the whole coroutine and is reset after success or
    // failure.
    scope.launch {
        tsLoading.value = true
        try {
            // Options are fetched only when the holder is null and then cached in it, so later
            // openings skip the network call.
            val opts = tsOptions.value ?: tsRepo.options().also { tsOptions.value = it }
            // Matches the affaire by uuid and keeps its numeric id. A missing affaires list or no
            // match leaves the preset null, and the entry still opens.
            presetAffaireId.value = opts.affaires?.firstOrNull { it.uuid == uuid }?.id
            entryError.value = null
            entryCause.value = null
            // LocalDate.toString gives an ISO date such as 2024-03-05 (illustrative value). On
            // failure this line is never reached, so no entry opens and only error is set.
            entryTarget.value = EditTarget.New(LocalDate.now().toString())
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        tsLoading.value = false
    }
}
