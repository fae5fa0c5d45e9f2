/*
 * Turns agenda event times, statuses, visibility and attendee replies into French display labels,
 * and loads pages of the agenda list into Compose MutableState holders. Date strings go through
 * parseAt, and localDay and agendaTimeRange move the result into the system zone before comparing
 * days. loadAgendaList reads the filter states and asks AgendaRepository for one page. It then
 * writes items, paging, permissions and the loading and error flags back into the states that the
 * screen remembers. The setters for paging, loading, error and permissions are private, so within
 * this code only the loader changes them; onAgendaCreated reuses the loader to reload page one
 * after a creation.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.CanRule
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A 24-hour clock pattern; agendaTimeRange uses it for the time of day in every non-all-day
 * format.
 */
private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
internal val dayFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
/**
 * This is the day, abbreviated month and year, used only when a range spans more than one local
 * day.
 */
private val dayShortFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
private val hmFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/** Droit can['agenda.<action>'] (capability-gated). */
fun AuthStore.agendaAllowed(rights: Map<String, Boolean>?, key: String): Boolean =
    hasCapability("agenda.events.write") && CanRule.resolve(rights, key, can("agenda.$key"))

/** Date-heure ISO, sinon date seule (AAAA-MM-JJ) au début de la journée locale. */
internal fun parseAt(iso: String?): OffsetDateTime? {
    if (iso == null) return null
    // A strict offset parse comes first; a local date-time without an offset fails it, so its
    // first ten characters are read as a date at local midnight and its time of day is lost. The
    // result is null when both parses fail.
    return runCatching { OffsetDateTime.parse(iso) }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime() }.getOrNull()
}

/**
 * The instant is converted to the system zone, so a time near midnight in another offset can fall
 * on a different calendar day than the string shows.
 */
internal fun localDay(iso: String?): LocalDate? =
    parseAt(iso)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()

fun agendaTimeRange(start: String?, end: String?, allDay: Boolean?): String {
    // When there is no parseable start, the result is always the dash, whatever the end or allDay
    // values are.
    val s = parseAt(start)?.atZoneSameInstant(ZoneId.systemDefault()) ?: return "—"
    val e = parseAt(end)?.atZoneSameInstant(ZoneId.systemDefault())
    // Days are compared in the local zone. For example, start 09:00 and end 00:00 the next day
    // count as multi-day. A true multiDay also implies that e is non-null, which the e!! below
    // relies on.
    val multiDay = e != null && e.toLocalDate() != s.toLocalDate()
    return when {
        allDay == true && multiDay -> "Du ${s.format(dayShortFmt)} au ${e!!.format(dayShortFmt)}"
        allDay == true -> "Toute la journée"
        multiDay -> "${s.format(dayShortFmt)} ${s.format(timeFmt)} → ${e!!.format(dayShortFmt)} ${e.format(timeFmt)}"
        // This is a same-day range with a known end, for example "09:00 – 10:30". Without an end,
        // only the start time is shown.
        e != null -> "${s.format(timeFmt)} – ${e.format(timeFmt)}"
        else -> s.format(timeFmt)
    }
}

/**
 * The shared enum label takes priority; the local map is used only when KrmEnums.label returns
 * null. Unknown values are shown capitalised, so "postponed" becomes "Postponed".
 */
fun eventStatusLabel(s: String?): String? = KrmEnums.label("event_status", s) ?: when (s) {
    null, "" -> null
    "scheduled" -> "Planifié"
    "confirmed" -> "Confirmé"
    "done" -> "Terminé"
    "cancelled" -> "Annulé"
    "tentative" -> "Provisoire"
    else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * This maps event statuses to a second vocabulary, for example "confirmed" to "approved". Unknown
 * values pass through unchanged, and null becomes "".
 */
internal fun eventStatusKey(s: String?): String = when (s) {
    "scheduled" -> "scheduled"; "confirmed" -> "approved"; "done" -> "completed"
    "cancelled" -> "cancelled"; "tentative" -> "pending"; else -> s ?: ""
}

/**
 * Public, team and empty visibility produce no label, so only restricted visibility is labelled.
 */
internal fun visibilityLabel(v: String?): String? = when (v) {
    null -> null; "private" -> "Privé"; "confidential" -> "Confidentiel"; "public", "team", "" -> null
    else -> v.replaceFirstChar { it.uppercase() }
}

/**
 * The values "needs_action" and "pending" share the same "En attente" label.
 */
internal fun attendeeStatusLabel(s: String?): String? = when (s) {
    null, "" -> null; "accepted" -> "Accepté"; "declined" -> "Décliné"; "tentative" -> "Peut-être"
    "needs_action", "pending" -> "En attente"; else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * A parseColor failure on null or malformed input is caught by runCatching, and the fallback is
 * returned instead.
 */
internal fun hex(c: String?, fallback: Color): Color = runCatching { Color(android.graphics.Color.parseColor(c)) }.getOrDefault(fallback)

// ---------------------------------------------------------------------------
// List
// ---------------------------------------------------------------------------

// Accessors for AgendaListScreen's remembered state.
internal fun MutableState<List<AgendaItem>>.itemsOf(): List<AgendaItem> = value

internal fun MutableState<List<AgendaItem>>.setItems(v: List<AgendaItem>) { value = v }

internal fun MutableState<Boolean>.pastOf(): Boolean = value

internal fun MutableState<Boolean>.setPast(v: Boolean) { value = v }

internal fun MutableState<String>.queryOf(): String = value

internal fun MutableState<String>.setQuery(v: String) { value = v }

internal fun MutableState<String>.statusOf(): String = value

internal fun MutableState<String>.setStatus(v: String) { value = v }

internal fun MutableState<Int>.pageOf(): Int = value

private fun MutableState<Int>.setPage(v: Int) { value = v }

internal fun MutableState<Boolean>.hasMoreOf(): Boolean = value

private fun MutableState<Boolean>.setHasMore(v: Boolean) { value = v }

internal fun MutableState<Boolean>.loadingOf(): Boolean = value

private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }

internal fun MutableState<Boolean>.loadingMoreOf(): Boolean = value

private fun MutableState<Boolean>.setLoadingMore(v: Boolean) { value = v }

internal fun MutableState<Boolean>.refreshingOf(): Boolean = value

internal fun MutableState<Boolean>.setRefreshing(v: Boolean) { value = v }

internal fun MutableState<String?>.errorOf(): String? = value

private fun MutableState<String?>.setError(v: String?) { value = v }

private fun MutableState<Map<String, Boolean>>.listCanOf(): Map<String, Boolean> = value

private fun MutableState<Map<String, Boolean>>.setListCan(v: Map<String, Boolean>) { value = v }

private fun MutableState<Boolean>.creatingOf(): Boolean = value

internal fun MutableState<Boolean>.setCreating(v: Boolean) { value = v }

// Loads one page of the agenda list. With [append] the page is merged into the
// loaded items (duplicate uuids dropped); otherwise it replaces them and the
// list controls, permissions and paging are taken from the response.
internal suspend fun loadAgendaList(
    repository: AgendaRepository?,
    controls: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AgendaItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    past: MutableState<Boolean>,
    query: MutableState<String>,
    status: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    target: Int = 1,
    append: Boolean = false,
) {
    val repo = repository ?: return
    // The full loading flag is raised only when nothing is loaded yet, so a reload over existing
    // items keeps them visible.
    if (append) loadingMore.setLoadingMore(true) else loading.setLoading(items.itemsOf().isEmpty())
    error.setError(null)
    // These filter values are captured before the request so that a stale append page can be
    // detected after it returns.
    val sent = listOf(past.pastOf(), query.queryOf(), status.statusOf(), controls.query)
    try {
        val s = repo.list(
            past = past.pastOf(),
            search = query.queryOf().ifBlank { null },
            status = status.statusOf().ifBlank { null },
            page = target,
            extra = controls.params(),
        )
        // A page requested under filters that have since changed is dropped; the reload for the
        // new filters clears the flags.
        if (append && sent != listOf(past.pastOf(), query.queryOf(), status.statusOf(), controls.query)) return
        val fetched = s.items ?: emptyList()
        // distinctBy keeps the first occurrence, so items that are already loaded win over the
        // same uuid in the new page.
        val combined = if (append) (items.itemsOf() + fetched).distinctBy { it.uuid } else fetched
        items.setItems(combined)
        if (!append) {
            // Facets, sort options, summary and rights are taken only from a replacing load, not
            // from appended pages.
            controls.absorb(s.facets, s.sortOptions, s.meta, s.summary)
            listCan.setListCan(s.can.orEmpty())
        }
        // The requested page is used when the response has no meta; a missing hasMore stops
        // further paging.
        page.setPage(s.meta?.currentPage ?: target)
        hasMore.setHasMore(s.meta?.hasMore ?: false)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it is not shown as an error message.
        throw e
    } catch (e: Exception) {
        error.setError(store.errorText(e))
    }
    // This is reached after success or a caught error, but not after the early return for a stale
    // append page.
    loading.setLoading(false)
    loadingMore.setLoadingMore(false)
}

// Called after an agenda was created: closes the create modal, reloads the
// list and opens the new agenda's detail.
internal fun onAgendaCreated(
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    repo: AgendaRepository,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AgendaItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    past: MutableState<Boolean>,
    query: MutableState<String>,
    status: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    nav: NavController,
    newUuid: String?,
) {
    creating.setCreating(false)
    // The default arguments request page 1 with append false, so the reload replaces the list and
    // the controls.
    scope.launch {
        loadAgendaList(
            repo,
            lc,
            store,
            loadingMore,
            items,
            loading,
            error,
            past,
            query,
            status,
            listCan,
            page,
            hasMore,
        )
    }
    // Navigation does not wait for the reload. A null uuid skips it, and any navigation exception
    // is swallowed by runCatching.
    newUuid?.let { uuid ->
        runCatching { nav.navigate("agenda/$uuid") }
    }
}
