package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate

/** ── Agenda (liste groupée par jour) + RDV ───────────────────────────────── */
@Composable
fun ProjectAgendaScreen(nav: NavController, uuid: String) {
    val access = LocalAuthStore.current
    val session = access.session
    // Null while signed out; rebuilt when the session changes.
    val repo = remember(session) { access.session?.let { ProjectRepository(it) } }
    val showPast = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }
    val eventForm = remember { mutableStateOf<Triple<ProjectAgenda, ProjectAgendaItem?, () -> Unit>?>(null) }
    val opened = remember { mutableStateOf<Triple<ProjectDetail?, ProjectAgenda, Pair<ProjectAgendaItem, () -> Unit>>?>(null) }
    // The header callback gets no agenda, so it reads the one the content block last stored here;
    // the create button appears only after a first successful load.
    val lastAgenda = remember { mutableStateOf<ProjectAgenda?>(null) }

    ProjSubScreen(nav, uuid, "Agenda", Icons.Filled.CalendarMonth,
        fetch = { it.agenda(uuid) },
        bottomBar = { data, reload ->
            val ag = lastAgenda.value
            if (data != null && ag != null && projectsFullWrite(access) &&
                data.allowsOr(access, "agenda_create", "projects.create")
            ) {
                // Captures the current reload so saving the sheet refreshes this list.
                val createEvent = remember(ag, reload) { { eventForm.value = Triple(ag, null, reload) } }
                Box(
                    Modifier.fillMaxWidth().background(KrmTheme.cardBackground)
                        .navigationBarsPadding().padding(KrmTheme.spacing),
                    contentAlignment = Alignment.TopStart
                ) {
                    KrmPrimaryButton(
                        "Planifier un rendez-vous", icon = Icons.Filled.Add,
                        onClick = createEvent
                    )
                }
            }
        }) { p, ag, reload, _ ->
        lastAgenda.value = ag
        // ISO yyyy-MM-dd text, so the plain string comparisons with agenda days below follow
        // calendar order as long as agendaDay uses the same format.
        val today = LocalDate.now().toString()
        // sortedBy places null days first, so undated entries are listed ahead of dated ones.
        val items = (ag.items ?: emptyList())
            .filterNot { !showTime.value && it.type == "time_entry" }
            .map { it to agendaDay(it) }
            .sortedBy { it.second }
        // Undated entries count as upcoming
        val visible = items.filter { showPast.value || (it.second ?: "9999") >= today }
        item { AgendaHeader(showPast, showTime) }
        ag.timezone?.let { tz -> item { AgendaTimezone(tz) } }
        if (visible.isEmpty()) {
            item { AgendaEmpty(items, showPast) }
        } else {
            // groupBy keeps first-seen order, so day sections stay in sorted order.
            visible.groupBy { it.second }.forEach { (day, list) ->
                item(key = "day-$day") { AgendaDayHeader(day, today) }
                val dayItems = list.map { it.first }
                // Lazy keys must be unique; type is included because ids of different entry types
                // may coincide.
                items(dayItems.size, key = { i -> dayItems[i].let { "${it.type}-${it.id}-$day" } }) { i ->
                    AgendaItemRow(dayItems[i], p, ag, reload, opened)
                }
            }
        }
    }

    eventForm.value?.let { (ag, existing, reload) ->
        ProjectEventSheet(repo, uuid, ag, existing,
            onDismiss = { eventForm.value = null },
            onSaved = { reloadAndClose(reload, eventForm) })
    }

    opened.value?.let { (d, ag, pair) ->
        val item = pair.first
        val reload = pair.second
        // Editing also needs full write access; attachment upload and delete below check only
        // their own permissions.
        val canUpdateAgenda = projectsFullWrite(access) &&
            (d != null && d.allowsOr(access, "agenda_update", "projects.update"))
        val canUploadAgendaAttachments = d != null && d.allowsOr(access, "agenda_attachments_create", "projects.create")
        val canDeleteAgendaAttachments = d != null && d.allowsOr(access, "agenda_attachments_delete", "projects.delete")
        val editEventFromDetail = remember(ag, item, reload) {
            { editEvent(ag, item, reload, opened, eventForm) }
        }
        ProjectEventDetailSheet(repo, uuid, item, canUpdateAgenda, canUploadAgendaAttachments,
            canDeleteAgendaAttachments, onEdit = editEventFromDetail,
            onDismiss = { opened.value = null })
    }
}
