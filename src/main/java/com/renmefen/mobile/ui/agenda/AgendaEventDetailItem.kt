/*
 * Builds the event's detail card as stacked icon lines: time range, then recurrence, location,
 * organizer and linked record, each optional line drawn with an indented divider only when its
 * field is present. Click handlers sit in remember, keyed on their inputs; mail and navigation
 * failures are swallowed.
 */
package com.renmefen.mobile.ui.agenda

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.util.MapsLauncher

/** Carte des détails temporels et contextuels de l'événement. */
@Composable
internal fun LazyItemScope.AgendaEventDetailItem(
    detail: AgendaEventDetail,
    primary: Color,
    context: Context,
    visibleIds: Set<String>,
    nav: NavController
) {
KrmCard(padding = 0.dp) {
// The sub-line is the start day formatted with dayFmt and capitalised; it is null when localDay
// returns null.
EvLine(Icons.Filled.Schedule, agendaTimeRange(detail.startAt, detail.endAt, detail.allDay),
    sub = localDay(detail.startAt)?.format(dayFmt)?.replaceFirstChar { it.uppercase() })
if (detail.isRecurring == true) {
    KrmDivider(indent = 46.dp)
    EvLine(Icons.Filled.Repeat, "Événement récurrent", sub = null)
}
// A blank location is treated like a missing one, so no line is drawn.
val loc = detail.location?.takeIf { it.isNotBlank() }
if (loc != null) {
    KrmDivider(indent = 46.dp)
    val onMap = remember<() -> Unit>(context, detail, loc) {
        {
            MapsLauncher.open(context, null, null, detail.title, loc)
        }
    }
    EvLine(Icons.Filled.Place, loc, sub = "Itinéraire", tint = primary, onClick = onMap)
}
detail.organizer?.name?.let { name ->
    KrmDivider(indent = 46.dp)
    // Without an email onMail is null, so the line gets no click handler.
    val onMail = detail.organizer.email?.let { em ->
        remember(context, em) {
            {
                // runCatching keeps a missing mail app from crashing the tap.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$em"))
                    )
                }
                Unit
            }
        }
    }
    EvLine(Icons.Filled.Person, name, sub = "Organisateur" + (detail.organizer.email?.let { " · $it" } ?: ""), onClick = onMail)
}
detail.linked?.let { lk ->
    val mod = if (lk.type == "appel_offre") "appels_offres" else lk.module
    // Each pair is the module id tested against visibleIds and the route; module appels-offres
    // with uuid 42 gives appels_offres and appels_offres/42.
    val route = when (mod) {
        "appels-offres", "appels_offres" -> "appels_offres" to "appels_offres/${lk.uuid}"
        "tickets" -> "tickets" to "tickets/${lk.uuid}"
        "projects" -> "projects" to "projects/${lk.uuid}"
        "affaires" -> "affaires" to "affaires/${lk.uuid}"
        "customers" -> "customers" to "customers/${lk.uuid}"
        else -> null
    }
    // La fiche liée n'est ouvrable que si son module est visible et son uuid renseigné
    val immediateTarget = route?.takeIf { it.first in visibleIds && !lk.uuid.isNullOrBlank() }?.second
    KrmDivider(indent = 46.dp)
    // Yields null when there is no target, so EvLine receives no onClick.
    val onLinked = remember(nav, immediateTarget) {
        immediateTarget?.let { target -> {
            runCatching { nav.navigate(target) }
            Unit
        } }
    }
    // The Ouvrir la fiche hint appears only when a target exists.
    EvLine(Icons.Filled.Link, lk.label ?: "Élément lié", sub = if (immediateTarget != null) "Ouvrir la fiche" else null, onClick = onLinked)
}
}
}
