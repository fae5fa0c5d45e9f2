package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.theme.KrmTheme

// Pièces du détail d'une note de frais (ExpenseDetailScreen).

/** Contenu centré sur tout l'écran. */
@Composable
internal fun Center(content: @Composable BoxScope.() -> Unit) =
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)

/** Message d'information discret. */
@Composable
internal fun Info(text: String) =
    Text(text, color = KrmTheme.Gray.textMuted, style = KrmTheme.font(13), modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))

/** Titre de section en capitales. */
@Composable
internal fun SectionHeader(text: String) =
    Text(text, color = KrmTheme.Gray.g500, style = KrmTheme.labelFont, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp))

/** Alerte de revue sur sa propre note : lignes dont le montant reste à compléter. */
@Composable
internal fun ExpenseRiskRow(report: ExpenseDetail) {
    if (report.isMine != true) return
    ExpenseQuick.reviewBadge(report.needsReviewCount)?.let {
        Text(it, color = KrmTheme.warning, style = KrmTheme.font(12.5, FontWeight.SemiBold), modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
    }
}

/**
 * Ajout de justificatifs (photo, galerie ou fichier) : [onAttach] reçoit les fichiers choisis,
 * au plus [maxFiles] en comptant [files] déjà joints.
 */
@Composable
internal fun DocumentAttachmentField(files: List<PickedFile>, onAttach: (List<PickedFile>) -> Unit, maxFiles: Int, modifier: Modifier = Modifier) {
    var error by remember { mutableStateOf<String?>(null) }
    val picker = rememberFilePicker(multiple = true, maxKb = null, tokens = null, onError = { error = it }) { picked ->
        error = null
        picked.take((maxFiles - files.size).coerceAtLeast(0)).takeIf { it.isNotEmpty() }?.let(onAttach)
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            KrmSecondaryButton("Photo", Modifier.weight(1f), icon = Icons.Filled.PhotoCamera, enabled = !picker.busy, onClick = picker.camera)
            KrmSecondaryButton("Galerie", Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, enabled = !picker.busy, onClick = picker.gallery)
            KrmSecondaryButton("Fichier", Modifier.weight(1f), icon = Icons.Filled.AttachFile, enabled = !picker.busy, onClick = picker.files)
        }
        FieldErrorText(error)
    }
}

/** Bandeau du motif de rejet de la note. */
@Composable
internal fun RejectionBanner(reason: String) = KrmErrorBanner("Motif de rejet : $reason")

/** En-tête du tableau des lignes, avec leur nombre. */
@Composable
internal fun LineListHeader(lines: List<ExpenseLine>) = KrmSectionLabel("Lignes de frais", Modifier, trailing = "${lines.size}")

/** Tableau sans ligne ; l'invite à en ajouter ne paraît que sur une note modifiable. */
@Composable
internal fun EmptyLines(canEdit: Boolean) =
    KrmEmptyState(Icons.Filled.ReceiptLong, "Aucune ligne pour le moment.", if (canEdit) "Ajoutez un justificatif ou une ligne." else null)
