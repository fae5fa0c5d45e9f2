/*
 * Timesheet cards for the home screen. LateHoursCard passes the late count and days from the
 * summary to HomeScreenCardContent, inside a card that opens the timesheets tab.
 * TimesheetQuickEntryCard builds a repository for the session and loads entry options once per
 * repository. Only after that can the entry sheet open for today's date. Submission goes through
 * the same repository, and errors are shown inside the sheet.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreTime
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.HomeSummary
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetEntrySheet
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions
import java.time.LocalDate

/** Jours ouvrés sans saisie d'heures ; un clic ouvre l'onglet des heures. */
@Composable
internal fun LateHoursCard(home: HomeSummary?, nav: NavController) {
    val ts = home?.timesheets
    KrmCard(padding = 0.dp, onClick = { navigateTab(nav, "timesheets") }) {
        // Missing data becomes a count of 0 and an empty list of days.
        HomeScreenCardContent(ts?.lateCount ?: 0, ts?.lateDays.orEmpty(), ts)()
    }
}

/** Saisie rapide d'une ligne d'heures pour aujourd'hui, une fois les options chargées. */
@Composable
internal fun TimesheetQuickEntryCard() {
    val store = LocalAuthStore.current
    // Rebuilt when the session changes, and null when there is no session.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    val options = remember { mutableStateOf<TsOptions?>(null) }
    val showSheet = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A failed options load leaves null, so the sheet can never open.
    LaunchedEffect(repo) { repo?.let { r -> options.value = runCatching { r.options() }.getOrNull() } }
    KrmCard(padding = 0.dp) {
        CardTitle(Icons.Filled.MoreTime, "Saisie rapide des heures", action = { TimesheetQuickEntryHomeCardContent(options, showSheet) })
        Text("Ajoutez une ligne d'heures pour aujourd'hui.", Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
    }
    val opts = options.value
    // The sheet needs loaded options, so a pending open request waits until they arrive.
    if (showSheet.value && opts != null) {
        // The new entry is dated with LocalDate.toString, which gives "YYYY-MM-DD". On submit,
        // success closes the sheet, while an exception keeps it open with the store's error text.
        // With no repository the create call is skipped and the sheet closes. Dismissing clears
        // the error so that it does not show again on the next open.
        TimesheetEntrySheet(
            target = EditTarget.New(LocalDate.now().toString()),
            opts = opts,
            false,
            onDismiss = { showSheet.value = false; error.value = null },
            onSubmit = { p, _ ->
                try { repo?.createEntry(p); showSheet.value = false } catch (e: Exception) { error.value = store.errorText(e) }
            },
            onIncomingConflictsChanged = {},
            error = error.value,
        )
    }
}
