/*
 * Draws one project expense row: a thumbnail or colour dot, a text column and the formatted
 * amount. The attachment is converted to a GedFile once per media UUID. Clicking the thumbnail or
 * the link writes that file into the caller's viewing state, which is the only way the row reports
 * anything back.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Ligne dépense : icône (thumb si justificatif image / pastille couleur type), détail, bouton Justificatif, montant. */
@Composable
internal fun ColumnScope.ExpenseRowContent(
    expense: ProjectExpense,
    repository: GedRepository,
    currency: String,
    viewing: MutableState<GedFile?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Aperçu du justificatif si image, sinon pastille colorée du type
        val att = expense.attachment
        // Keyed on the media UUID, so the conversion reruns only when the attachment changes; with
        // no attachment, both the key and the file are null.
        val file = remember(att?.mediaUuid) { expense.attachment?.toGedFile() }
        // isImage is nullable, so only an explicit true shows the thumbnail; a null or false value
        // gets the dot here and the link below.
        if (file != null && file.isImage == true) {
            GedThumb(
                file, repository,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { viewing.value = file },
            )
        } else {
            // The dot falls back to gray 300 when projColor yields null for the type colour.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(projColor(expense.type?.color) ?: KrmTheme.Gray.g300)
            )
        }
        // weight(1f) gives this column the width left over by the icon and the amount, so long
        // texts ellipsize instead of pushing the amount out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Expenses without a type get the generic "Dépense" title.
            Text(
                expense.type?.name ?: "Dépense",
                style = KrmTheme.font(14.5, FontWeight.SemiBold),
                color = KrmTheme.Gray.g900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null parts are dropped before joining, so a date plus isBillable false gives "<date>
            // · non facturable". If every part is null, the caption is empty but still drawn.
            val meta = listOfNotNull(
                docFmtDate(expense.date),
                expense.user?.name,
                if (expense.isBillable == false) "non facturable" else null,
                if (expense.invoiced == true) "facturée" else null,
            ).joinToString(" · ")
            Text(
                meta,
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank description counts as absent, so no empty line is drawn.
            val desc = expense.description?.takeIf { it.isNotBlank() }
            if (desc != null) {
                Text(
                    desc,
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g700,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Bouton « Justificatif » pour un justificatif qui n'est pas une image
            if (file != null && file.isImage != true) {
                // The label falls back to "fichier" when the attachment has no name.
                val label = "Justificatif : ${expense.attachment?.name ?: "fichier"}"
                Text(
                    label,
                    style = KrmTheme.captionFont,
                    color = krmPrimary,
                    modifier = Modifier.clickable { viewing.value = file },
                )
            }
        }
        // A missing amount is formatted as 0.0; "—" appears only if docFmtMoney itself returns
        // null.
        Text(
            docFmtMoney(expense.amount ?: 0.0, currency) ?: "—",
            style = KrmTheme.font(15, FontWeight.Bold),
            color = KrmTheme.Gray.g900,
        )
    }
}
