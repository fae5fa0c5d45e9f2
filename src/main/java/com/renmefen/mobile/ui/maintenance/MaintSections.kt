/*
 * Shared building blocks for the maintenance detail screens. Section puts a heading row with an
 * optional right-aligned subtitle above a rounded card that holds its rows. InfoLine is the row
 * used inside those cards: an icon, a title with an optional subtitle, an optional trailing
 * element and an optional click. MoreLine is a closing link row. ScheduleRow and PlanRow turn an
 * inspection schedule or a plan into an InfoLine with a chevron. Subtitles are built by joining
 * only the present parts and are dropped when nothing is left.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Bloc titré des fiches maintenance : titre, sous-titre facultatif, puis une carte de lignes. */
@Composable
internal fun Section(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width, which pushes the subtitle to the right end of
            // the row.
            Text(title, Modifier.weight(1f), style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
            subtitle?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
        }
        // Clipping comes before the background so the card colour follows the 12 dp rounded
        // corners; the rows are placed by the caller's ColumnScope content.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KrmTheme.cardBackground), content = content)
    }
}

/** Ligne icône + titre + sous-titre ; cliquable quand [onClick] est donné. */
@Composable
internal fun InfoLine(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tint: Color = krmPrimary,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Made clickable only when onClick is given, and before padding, so the whole padded row is
    // the touch target.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon has no content description, so accessibility services skip it and read only the
        // text.
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        // The text column takes the remaining width, which keeps the optional trailing element at
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900)
            subtitle?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
        }
        // Nothing is drawn here when no trailing content is given.
        trailing?.invoke()
    }
}

/** Dernière ligne d'un bloc : lien « Voir les … ». */
@Composable
internal fun MoreLine(text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted so the chevron stays at the right edge whatever the text length.
        Text(text, Modifier.weight(1f), style = KrmTheme.font(13, FontWeight.SemiBold), color = krmPrimary)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}

/** Ligne d'un passage d'inspection : numéro, date, état. */
@Composable
internal fun ScheduleRow(s: InspectionScheduleDto, onClick: () -> Unit) {
    // The formatted date and status label are joined by " · "; a blank label is dropped, and with
    // nothing left the row has no subtitle.
    InfoLine(
        Icons.Filled.Event, s.title,
        listOfNotNull(fmtDate(s.scheduledDate), scheduleStatusLabel(s.status).ifBlank { null }).joinToString(" · ").ifBlank { null },
        trailing = { Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300) },
        onClick = onClick,
    )
}

/** Ligne d'un plan : nom, emplacement, nombre d'éléments. */
@Composable
internal fun PlanRow(plan: PlanDto, onClick: () -> Unit) {
    // The location and element count are joined, e.g. location "B" with a count of 4 gives "B · 4
    // élément(s)"; a null count adds nothing.
    InfoLine(
        Icons.Filled.Map, plan.title,
        listOfNotNull(plan.location, plan.elementsCount?.let { "$it élément(s)" }).joinToString(" · ").ifBlank { null },
        trailing = { Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300) },
        onClick = onClick,
    )
}
