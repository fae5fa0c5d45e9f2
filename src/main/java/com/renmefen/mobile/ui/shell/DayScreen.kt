/*
 * Builds the day's lines from the store's DaySummary and shows them in two places: a capped card
 * on the home screen and the full day tab. dayLines turns each source list and each counter into a
 * DayLineSpec with a title, optional subtitle, tint and optional click handler, and DayLineRow
 * draws one spec. Both views rebuild the lines from store.day on every composition. The tab also
 * refreshes the day whenever the session changes, and store.dayLoading decides whether an empty
 * list reads as loading or as nothing planned.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.DaySummary
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.colorOr
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

// Heure « HH:mm » d'un horodatage ISO, null sans partie horaire.
private fun hhmm(s: String?): String? = s?.substringAfter('T', "")?.take(5)?.takeIf { it.length == 5 }

/** Lignes du jour : agenda, passages, interventions, tickets, appels d'offres puis compteurs à traiter. */
internal fun dayLines(day: DaySummary, nav: NavController): List<DayLineSpec> = buildList {
    // An event with allDay true shows "Journée"; allDay false or null shows its start and end
    // times. For example, T09:00 and T10:30 give "09:00 – 10:30". The badge is added after " · ",
    // blank parts are dropped, and the subtitle is null when nothing is left. Event lines always
    // open the agenda tab.
    day.events.orEmpty().forEach { e ->
        val time = if (e.allDay == true) "Journée" else listOfNotNull(hhmm(e.start), hhmm(e.end)).joinToString(" – ")
        add(DayLineSpec("event", Icons.Filled.Event, e.title ?: "Événement",
            listOf(time, e.badge.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
            colorOr(e.color, KrmTheme.info),
            { navigateTab(nav, "agenda") }))
    }
    // The subtitle joins the start time and "Passage n°N", leaving out whichever is missing. The
    // line is clickable only when the contract uuid is present.
    day.passages.orEmpty().forEach { p ->
        add(DayLineSpec("passage", Icons.Filled.VerifiedUser, p.contractName ?: "Passage de maintenance",
            listOfNotNull(hhmm(p.start), p.passage?.let { "Passage n°$it" }).joinToString(" · ").ifBlank { null },
            KrmTheme.success, p.contractUuid?.let { u -> { nav.navigate("maintenance/contract/$u") } }))
    }
    // The title falls back from title to reference to "Intervention". Customer and location join
    // the start time in the subtitle, and without a uuid the line does not open anything.
    day.interventions?.items.orEmpty().forEach { i ->
        add(DayLineSpec("intervention", Icons.Filled.Handyman, i.title ?: i.reference ?: "Intervention",
            listOfNotNull(hhmm(i.startTime), i.customerName, i.location).joinToString(" · ").ifBlank { null },
            KrmTheme.warning, i.uuid?.let { u -> { nav.navigate("interventions/$u") } }))
    }
    // Ticket lines open the ticket only when an id is present.
    day.tickets?.items.orEmpty().forEach { t ->
        add(DayLineSpec("ticket", Icons.Filled.ConfirmationNumber, t.subject ?: t.number ?: "Ticket",
            t.number, KrmTheme.danger, t.id?.let { id -> { nav.navigate("tickets/$id") } }))
    }
    // daysLeft is truncated by toInt, so 4.7 gives "Remise dans 4 j"; without daysLeft the line
    // has no subtitle.
    day.appelsOffres?.items.orEmpty().forEach { a ->
        add(DayLineSpec("appel_offre", Icons.Filled.RequestQuote, a.name ?: a.code ?: "Appel d'offres",
            a.daysLeft?.let { "Remise dans ${it.toInt()} j" }, KrmTheme.info, { nav.navigate("appels_offres/${a.uuid}") }))
    }
    (day.presencesPending ?: 0).takeIf { it > 0 }?.let { n ->
        add(DayLineSpec("presences", Icons.Filled.MyLocation, "$n présence(s) à valider", null, KrmTheme.warning,
            { navigateTab(nav, "timesheets") }))
    }
    (day.leavesToApprove?.count ?: 0).takeIf { it > 0 }?.let { n ->
        add(DayLineSpec("leaves", Icons.Filled.BeachAccess, "$n congé(s) à valider", null, KrmTheme.warning,
            { nav.navigate("todo") }))
    }
    (day.invoicesOverdue?.count ?: 0).takeIf { it > 0 }?.let { n ->
        add(DayLineSpec("invoices", Icons.Filled.Description, "$n facture(s) en retard",
            day.invoicesOverdue?.amountDue?.let { "%.2f € dus".format(it) }, KrmTheme.danger, { navigateTab(nav, "documents") }))
    }
    (day.unread?.messages ?: 0).takeIf { it > 0 }?.let { n ->
        add(DayLineSpec("messages", Icons.AutoMirrored.Filled.Chat, "$n message(s) non lu(s)", null, KrmTheme.info,
            { navigateTab(nav, "messaging") }))
    }
}

/** Une ligne du jour : icône teintée, titre, sous-titre et chevron si elle ouvre quelque chose. */
@Composable
internal fun DayLineRow(line: DayLineSpec) {
    // clickable comes before padding, so the whole padded row, not just its content, responds to
    // taps.
    Row(
        Modifier.fillMaxWidth().then(line.onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is decorative (no content description); the title carries the meaning.
        Icon(line.icon, null, Modifier.size(20.dp), tint = line.tint)
        // The weighted column takes all remaining width, which keeps the chevron at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(line.title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
            line.subtitle?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        // The chevron appears only on rows that have a click handler, matching the clickable
        // modifier above.
        if (line.onClick != null) Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
    }
}

/** Carte « Ma journée » de l'accueil : les six premières lignes du jour, « Voir tout » ouvre l'onglet. */
@Composable
internal fun myDayCardContent(store: AuthStore, nav: NavController, primary: Color) {
    // A null day yields no lines, so the card falls back to its loading or empty text.
    val day = store.day
    val lines = day?.let { dayLines(it, nav) }.orEmpty()
    KrmCard(padding = 0.dp) {
        // The chip counts every line, not only the six shown. For example, 9 lines show "9" with
        // six rows. With no lines there is no chip.
        CardTitle(Icons.Filled.WbSunny, day?.label ?: "Ma journée", lines.size.takeIf { it > 0 }?.toString(), primary) {
            AddLink("Voir tout") { navigateTab(nav, "day") }
        }
        // While the day is loading, the empty card says "Chargement…" instead of claiming nothing
        // is planned.
        if (lines.isEmpty()) {
            Text(if (store.dayLoading) "Chargement…" else "Rien de prévu aujourd'hui.",
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        // The 46 dp indent equals 14 dp of row padding plus the 20 dp icon plus 12 dp of spacing,
        // so dividers start under the text column.
        lines.take(6).forEachIndexed { i, l ->
            if (i > 0) KrmDivider(indent = 46.dp)
            DayLineRow(l)
        }
    }
}

/** Onglet « Ma journée » : synthèse IA puis toutes les lignes du jour. */
@Composable
fun DayScreen(nav: NavController) {
    // Keyed on the session id, the refresh runs on first display and again each time the session
    // changes, including when it becomes null.
    val store = LocalAuthStore.current
    LaunchedEffect(store.session?.id) { store.refreshDayNow() }
    val day = store.day
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(day?.label ?: "Ma journée", color = KrmTheme.Gray.g900, style = KrmTheme.titleFont)
        // The AI summary card appears only when the summary has non-blank text.
        day?.aiSummary?.takeIf { it.isNotBlank() }?.let {
            KrmCard { Text(it, color = KrmTheme.Gray.g700, style = KrmTheme.bodyFont) }
        }
        val lines = day?.let { dayLines(it, nav) }.orEmpty()
        // Existing lines take priority: they stay visible during a reload, and the spinner appears
        // only while loading with nothing to show yet.
        when {
            lines.isNotEmpty() -> KrmCard(padding = 0.dp) {
                lines.forEachIndexed { i, l ->
                    if (i > 0) KrmDivider(indent = 46.dp)
                    DayLineRow(l)
                }
            }
            // align is the ColumnScope modifier, so it centres the spinner horizontally in this
            // column.
            store.dayLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            else -> Text("Rien de prévu aujourd'hui.", color = KrmTheme.Gray.g500, style = KrmTheme.bodyFont)
        }
    }
}
