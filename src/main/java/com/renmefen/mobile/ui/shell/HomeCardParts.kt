/*
 * Provides the building blocks of home-screen cards: a header row with icon, title, optional count
 * chip and trailing action, a text link for that action, chips and week-range text, and pinned
 * shortcut tiles. Opening a shortcut goes through shortcutRoute, which maps the shortcut's type to
 * a route string. openShortcut navigates to that route directly, while openDocumentShortcut hands
 * it to the shell through store.pendingRoute. Both clear the shortcut error first, so only the
 * latest attempt's failure is shown.
 */
package com.renmefen.mobile.ui.shell

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeLateDay
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** En-tête d'une carte d'accueil : icône, titre, pastille de compte facultative et action à droite. */
@Composable
internal fun CardTitle(
    icon: ImageVector,
    title: String,
    chip: String? = null,
    color: Color = KrmTheme.info,
    action: (@Composable () -> Unit)? = null,
) {
    // The row's end padding is smaller than its start padding, giving the trailing action less
    // inset than the icon.
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        // weight with fill=false lets the title shrink to its text, so the chip sits right after
        // it. A long title is cut to one line with an ellipsis.
        Text(title, Modifier.weight(1f, fill = false), color = KrmTheme.Gray.g900,
            style = KrmTheme.font(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        chip?.let {
            // The chip is tinted with a soft variant of the card colour and uses the full colour
            // for its text.
            Text(it, Modifier.background(KrmTheme.soft(color), RoundedCornerShape(KrmTheme.radiusBadge)).padding(horizontal = 6.dp, vertical = 1.dp),
                color = color, style = KrmTheme.font(12, FontWeight.SemiBold))
        }
        // The action sits in its own weighted row aligned to the end, which pushes it to the right
        // edge whatever the title length. With no action, the row just takes up the space.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) { action?.invoke() }
    }
}

/** Lien texte d'en-tête de carte (« Voir tout », « Ouvrir »). */
@Composable
internal fun AddLink(label: String, onClick: () -> Unit) {
    // Links use the same 13 sp semibold text on every card header.
    TextButton(onClick = onClick) { Text(label, style = KrmTheme.font(13, FontWeight.SemiBold)) }
}

/** Pastille d'un jour ouvré sans saisie. */
@Composable
internal fun DayChip(day: HomeLateDay) {
    // Without a label the chip shows the raw date string as received.
    Text(day.label ?: day.date, Modifier.background(KrmTheme.soft(KrmTheme.warning), RoundedCornerShape(KrmTheme.radiusBadge))
        .padding(horizontal = 8.dp, vertical = 3.dp), color = KrmTheme.warningText, style = KrmTheme.captionFont)
}

/**
 * The French locale gives French month abbreviations for the "d MMM" pattern.
 */
private val weekDayFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

/** Plage « 3 juin – 9 juin » d'une semaine ; vide si les dates manquent ou sont illisibles. */
internal fun fmtWeekRange(start: String?, end: String?): String {
    // take(10) keeps the date part of a date-time string. A null or unparsable start makes parse
    // throw, which runCatching turns into null and the function into "".
    val s = runCatching { LocalDate.parse(start?.take(10)) }.getOrNull() ?: return ""
    // A missing or unreadable end falls back to six days after the start, so the range still spans
    // a seven-day week.
    val e = runCatching { LocalDate.parse(end?.take(10)) }.getOrNull() ?: s.plusDays(6)
    return "${s.format(weekDayFmt)} – ${e.format(weekDayFmt)}"
}

/** Route native d'un accès rapide, null si son type n'en a pas. */
internal fun shortcutRoute(s: AppShortcut): String? = when (s.type) {
    "ged_folder" -> "ged/folder/${s.folderId ?: s.ref}/${Uri.encode(s.label ?: "Dossier")}"
    "project" -> "projects/${s.uuid ?: s.ref}"
    "affaire" -> "affaires/${s.uuid ?: s.ref}"
    "conversation" -> "messaging/conv/${s.uuid ?: s.ref}"
    "document" -> "documents/${s.uuid ?: s.ref}/pdf"
    else -> KrmNativeRoutes.forRecord(s.type, s.uuid ?: s.ref)
}

/** Ouvre le PDF d'un document épinglé via la route en attente du shell. */
internal fun openDocumentShortcut(
    shortcut: AppShortcut,
    store: AuthStore,
    scope: CoroutineScope,
    openingShortcut: MutableState<String?>,
    shortcutError: MutableState<String?>,
) {
    // The error is cleared and the route stored, but nothing navigates here; the shell acts on
    // store.pendingRoute. For a "document" shortcut the route ends in /pdf.
    shortcutError.value = null
    store.pendingRoute = shortcutRoute(shortcut)
}

/** Ouvre un accès rapide : sa route native, ou le message d'erreur avec son libellé. */
internal fun openShortcut(
    store: AuthStore,
    scope: CoroutineScope,
    setShortcutError: (String?) -> Unit,
    nav: NavController,
    setOpeningShortcut: (String?) -> Unit,
    shortcut: AppShortcut,
) {
    // Clearing first means an earlier failure does not linger once a new shortcut is tried.
    setShortcutError(null)
    // ok is false both when the type has no route and when navigate throws, for example for a
    // route that is not in the graph.
    val ok = shortcutRoute(shortcut)?.let { r -> runCatching { nav.navigate(r) }.isSuccess } ?: false
    // Only the label, or the ref without one, is passed up; the caller builds the message around
    // it.
    if (!ok) setShortcutError(shortcut.label ?: shortcut.ref)
}

/** Tuile d'un accès rapide : clic pour ouvrir, appui long pour ses actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ShortcutTile(
    shortcut: AppShortcut,
    busy: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // combinedClickable sits before padding, so taps and long presses register across the whole
    // tile.
    Row(
        modifier.background(KrmTheme.Gray.g50, RoundedCornerShape(KrmTheme.radiusControl))
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The spinner replaces the pin at the same 16 dp size, so the tile keeps its layout while
        // busy.
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else Icon(Icons.Filled.PushPin, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
        Column(Modifier.weight(1f)) {
            // Without a label, the tile falls back to the shortcut's ref, the same text
            // openShortcut reports on failure.
            Text(shortcut.label ?: shortcut.ref, color = KrmTheme.Gray.g900, style = KrmTheme.font(13, FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            shortcut.subtitle?.let {
                Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
