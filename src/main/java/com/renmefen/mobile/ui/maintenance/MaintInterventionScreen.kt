/*
 * Loads one maintenance intervention by uuid and shows it as stacked read-only sections: customer
 * and date, work report, item lines, signature and contract link. The repository is built from the
 * current session, and a launched effect fetches the intervention into remembered state. The
 * loaded intervention and the error text are remembered per uuid, so opening another uuid starts
 * again from an empty, loading state. Each section after the first appears only when its data is
 * present. The contract section navigates to the contract screen by that contract's uuid.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme

/** Intervention de maintenance (lecture structurée) : client, date, travaux, lignes, signature, contrat. */
@Composable
fun MaintInterventionScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Keyed on the session, so a new session builds a new repository; with no session it is null,
    // and the load effect then returns without setting either state.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    var d by remember(uuid) { mutableStateOf<MaintInterventionDto?>(null) }
    var error by remember(uuid) { mutableStateOf<String?>(null) }
    // Relaunches when the repository or uuid changes; a failure leaves the intervention untouched
    // and stores the store's readable error text instead.
    LaunchedEffect(repo, uuid) {
        val r = repo ?: return@LaunchedEffect
        try { d = r.intervention(uuid) } catch (e: Exception) { error = store.errorText(e) }
    }
    // The title falls back to "Intervention" while loading or when the intervention has no
    // reference.
    KrmScaffold(title = d?.reference ?: "Intervention", onBack = { nav.popBackStack() }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            error?.let { KrmErrorBanner(it) }
            // Copied into a local val because the delegated state property cannot be smart-cast to
            // non-null.
            val i = d
            // A spinner shows only while neither the intervention nor an error is set;
            // return@Column ends the column content early so no section is built from a null
            // intervention.
            if (i == null) {
                if (error == null) CircularProgressIndicator()
                return@Column
            }
            Section(i.title ?: "Intervention", i.status) {
                // Address and phone are joined by " · "; with both missing the join is blank and
                // ifBlank drops the subtitle, e.g. only "A" present gives "A".
                InfoLine(Icons.Filled.Person, i.customerName ?: "Client", listOfNotNull(i.customerAddress, i.customerPhone).joinToString(" · ").ifBlank { null })
                // A null formatted date shows "—"; times are joined by " – ", so start "08:00"
                // with no end gives just "08:00".
                InfoLine(Icons.Filled.Event, fmtDate(i.interventionDate) ?: "—", listOfNotNull(i.startTime, i.endTime).joinToString(" – ").ifBlank { null })
                // A blank location is skipped rather than shown as an empty row.
                i.location?.takeIf { it.isNotBlank() }?.let { InfoLine(Icons.Filled.Place, it) }
                i.assignedTo?.let { InfoLine(Icons.Filled.Person, it, "Technicien") }
            }
            // The report section is built only if at least one of the two texts is non-blank, and
            // each row inside repeats that check.
            if (!i.workDone.isNullOrBlank() || !i.observations.isNullOrBlank()) {
                Section("Compte rendu") {
                    i.workDone?.takeIf { it.isNotBlank() }?.let { InfoLine(Icons.Filled.Build, it, "Travaux réalisés") }
                    i.observations?.takeIf { it.isNotBlank() }?.let { InfoLine(Icons.Filled.Description, it, "Observations") }
                }
            }
            // Null items count as empty, which hides the section; otherwise the subtitle is the
            // line count, e.g. 3 lines shows "3".
            val lines = i.items.orEmpty()
            if (lines.isNotEmpty()) {
                Section("Lignes", lines.size.toString()) {
                    // With no quantity the row has no subtitle; otherwise the formatted quantity
                    // is followed by the unit when there is one.
                    lines.forEach { l -> InfoLine(Icons.Filled.Build, l.description ?: "—", l.quantity?.let { q -> listOfNotNull(fmtNum(q), l.unit).joinToString(" ") }) }
                }
            }
            // Compared with true so that a null flag counts as not signed.
            if (i.isSigned == true) {
                Section("Signature") {
                    // The name falls back to "Signé"; the function and formatted signing time form
                    // the subtitle, and it is dropped when both are missing.
                    InfoLine(Icons.Filled.Draw, i.signatoryName ?: "Signé", listOfNotNull(i.signatoryFunction, fmtDateTime(i.signedAt)).joinToString(" · ").ifBlank { null })
                }
            }
            // The section needs a contract uuid; it is captured in the route, e.g. uuid "c1"
            // navigates to "maintenance/contract/c1".
            i.maintenanceContract?.uuid?.let { cu ->
                Section("Contrat") {
                    InfoLine(
                        Icons.Filled.Description, i.maintenanceContract.reference ?: "Contrat de maintenance",
                        trailing = { Icon(Icons.Filled.ChevronRight, null, Modifier.padding(0.dp)) },
                        onClick = { nav.navigate("maintenance/contract/$cu") },
                    )
                }
            }
        }
    }
}
