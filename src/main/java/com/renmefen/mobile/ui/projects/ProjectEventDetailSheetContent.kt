/*
 * Renders the body of a bottom sheet for one agenda event: a title row, a summary line, an
 * optional description and error banner, then the event's attachments and upload controls.
 * Everything it shows comes from parameters, and every user action goes back to the caller through
 * a callback. Its only local state is a remembered file conversion per item and the scroll
 * position of the attachment row. The canUpdate, canDetach and canAttach flags decide which
 * controls appear. The busy flag disables the remove buttons and is also passed to the upload
 * buttons. The files list has three states: null while loading, empty, or filled.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.KrmLabel
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

@Composable
internal fun ColumnScope.ProjectEventDetailSheetContent(
    item: ProjectAgendaItem,
    onEdit: () -> Unit,
    canUpdate: Boolean,
    canAttach: Boolean,
    canDetach: Boolean,
    busy: Boolean,
    error: String?,
    files: List<ProjectTaskMediaItem>?,
    onDetach: (ProjectTaskMediaItem) -> Unit,
    onAttach: (UploadFile) -> Unit,
    onError: (String) -> Unit,
    onView: (GedFile?) -> Unit,
    gedRepo: GedRepository,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = KrmTheme.spacing)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Titre + bouton d'édition (réservé à canUpdate).
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses a default label when the title is null. The text is capped at two lines, and
            // weight(1f) lets it take only the leftover width, so the edit button is never pushed
            // off the row.
            Text(
                item.title ?: "Rendez-vous",
                style = KrmTheme.headingFont,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
            )
            if (canUpdate) {
                // The edit button appears only when canUpdate is true and calls onEdit directly.
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Modifier") }
            }
        }
        val dateStr = docFmtDate(item.startAt)
        // When allDay is exactly true, the text says the event lasts all day, and a null allDay
        // counts as not all day. Otherwise drop(11).take(5) takes characters 12 to 16 of each
        // timestamp, which in an ISO-style timestamp is the HH:mm part. Both times are joined with
        // a dash. If both timestamps are null, the joined text is blank and becomes null, so no
        // time is shown.
        val time = if (item.allDay == true) "toute la journée"
        else listOfNotNull(
            item.startAt?.drop(11)?.take(5),
            item.endAt?.drop(11)?.take(5),
        ).joinToString(" – ").takeIf { it.isNotBlank() }
        // listOfNotNull removes any null part before joining with " · ". A missing time, location
        // or calendar therefore leaves no empty separator.
        Text(
            listOfNotNull(dateStr, time, item.location, item.calendar).joinToString(" · "),
            style = KrmTheme.captionFont, color = KrmTheme.Gray.g600,
        )
        // Descriptions that are blank or contain only whitespace are hidden, the same as null
        // ones.
        item.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g800)
        }
        error?.let { KrmErrorBanner(it) }

        // ── Pièces jointes (liées à l'événement) ─────────────────────────
        KrmLabel("Pièces jointes" + (files?.let { " (${it.size})" } ?: ""))
        // A null list means the attachments are still loading, so a progress bar is shown, and the
        // label above shows no count. An empty list shows a placeholder text instead.
        when {
            files == null -> LinearProgressIndicator(
                Modifier.fillMaxWidth(), color = krmPrimary,
            )
            files.isEmpty() -> Text(
                "Aucune pièce jointe.", style = KrmTheme.captionFont,
                color = KrmTheme.Gray.textMuted,
            )
            else -> Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                files.forEach { m ->
                    val gf = remember(m.mediaUuid) { m.toGedFile() }
                    if (gf != null) {
                        Box(contentAlignment = Alignment.TopStart) {
                            GedThumb(
                                file = gf,
                                repository = gedRepo,
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { onView(gf) },
                            )
                            // The remove button sits in the top-end corner over the thumbnail. It
                            // sends the original media item, not the converted file, to onDetach.
                            // It cannot be clicked while busy.
                            if (canDetach) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .size(24.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable(enabled = !busy) { onDetach(m) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = "Retirer",
                                        tint = KrmTheme.danger,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        if (canAttach) {
            // Shown only when canAttach is true. The busy flag and the error callback go to the
            // buttons unchanged, and each picked upload is passed on to onAttach.
            ProjPhotoButtons("file", busy, onError) { f -> onAttach(f) }
        }
    }
}
