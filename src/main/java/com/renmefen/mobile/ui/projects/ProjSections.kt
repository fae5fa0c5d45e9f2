/*
 * Building blocks for the project detail screen and its sub-screens. ProjSection frames content in
 * a titled card. ProjLine is the common icon-and-text row, which LotRow, CustomersSection and
 * MembersSection reuse. The 46 dp divider indents line up with that row's layout. MembersSection
 * also performs member removal: it sets the busy flag, calls the repository, reloads the detail
 * through loadProjectDetail, and routes any failure either to the set of missing features or to
 * the error text. Helpers format money and plain text, and draw status pills and summary totals.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.text.HtmlCompat
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Section de fiche : titre (+ compteur) puis une carte. */
@Composable
fun ProjSection(title: String, trailing: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KrmSectionLabel(title, Modifier.padding(horizontal = 0.dp), trailing)
        // Card padding is zero, so the rows provide their own 12 dp padding and dividers can run
        // to the card edges.
        KrmCard(padding = 0.dp, content = content)
    }
}

/** Ligne de section : icône, titre, sous-titre ; cliquable si [onClick]. */
@Composable
fun ProjLine(icon: ImageVector, title: String, sub: String? = null, tint: Color = KrmTheme.Gray.g500, onClick: (() -> Unit)? = null) {
    // The clickable modifier comes before the padding, so the whole padded row, not just its text,
    // is the touch target.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 12 dp padding plus a 22 dp icon plus 12 dp spacing makes 46 dp. That is why the dividers
        // between these rows are indented by 46 dp, so they start under the title text.
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            sub?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
    }
}

/** Ligne de lot : libellé, statut et avancement. */
@Composable
fun LotRow(lot: ProjectLot, onClick: (() -> Unit)?) {
    // The subtitle joins the status and the truncated progress, for example "En cours · 42 %" for
    // 42.7. When both are null the joined string is empty, and ifBlank turns it into null so that
    // no subtitle line is drawn.
    ProjLine(Icons.Filled.Layers, lot.label,
        listOfNotNull(lot.status, lot.progressPercent?.let { "${it.toInt()} %" }).joinToString(" · ").ifBlank { null },
        onClick = onClick)
}

/** Ligne de tâche : case d'état (bascule rapide), titre, échéance. */
@Composable
fun TaskRow(t: ProjectTask, detail: ProjectDetail, busy: Boolean, canToggle: Boolean, onToggle: () -> Unit, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(12.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The inner box is a separate touch target from the row. It toggles only when allowed and
        // not busy. While busy it shows a spinner in place of the check icon, and taps fall
        // through to the row's open action. Only a status exactly equal to "done" counts as done.
        Box(Modifier.size(24.dp).then(if (canToggle && !busy) Modifier.clickable(onClick = onToggle) else Modifier), Alignment.Center) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(if (t.status == "done") Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null,
                tint = if (t.status == "done") KrmTheme.success else KrmTheme.Gray.g500)
        }
        Column(Modifier.weight(1f)) {
            Text(t.title ?: "Tâche", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            // Unlike LotRow there is no ifBlank here, so a task with no label, no assignee and no
            // due date still draws an empty caption line.
            Text(listOfNotNull(taskStatusLabel(t.status), t.assignee?.name, docFmtDate(t.dueDate)?.let { "Échéance $it" })
                .joinToString(" · "), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
    }
}

/** Message de succès affiché au-dessus de la liste. */
@Composable
fun ProjectsSuccess(message: String) {
    Text(message, color = KrmTheme.success, style = KrmTheme.font(13, FontWeight.Medium), modifier = Modifier.padding(4.dp))
}

/** Raccourcis vers les sous-écrans (icône, libellé, route). */
@Composable
fun ShortcutRow(shortcuts: List<Triple<ImageVector, String, String>>, nav: NavController) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each triple is destructured as icon, label and route. Chips are never shown as selected,
        // and a tap navigates straight to the route.
        shortcuts.forEach { (icon, label, route) ->
            KrmSoftChip(label, false, icon, onClick = { nav.navigate(route) })
        }
    }
}

/** Client du projet ; ouvre la fiche client si le module est visible. */
@Composable
fun CustomersSection(detail: ProjectDetail, customersVisible: Boolean, nav: NavController, context: Context) {
    // With no customer the whole section is skipped, not even a title is drawn.
    val c = detail.customer ?: return
    ProjSection("Client") {
        // The row opens customers/{uuid} only when the module is visible and the uuid is known.
        // Otherwise it is a plain, non-clickable row.
        ProjLine(Icons.Filled.Business, c.name ?: "Client", listOfNotNull(c.email, c.phone).joinToString(" · ").ifBlank { null },
            onClick = if (customersVisible && c.uuid != null) { { nav.navigate("customers/${c.uuid}") } } else null)
        c.phone?.takeIf { it.isNotBlank() }?.let { phone ->
            KrmDivider(indent = 46.dp)
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed. NEW_TASK lets this work when the given context is not an Activity.
            ProjLine(Icons.Filled.Person, "Appeler", phone, onClick = {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            })
        }
    }
}

/** Informations : dates, responsable, budget. */
@Composable
fun ProjectInfoSection(uuid: String, detail: ProjectDetail) {
    ProjSection("Informations") {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            detail.manager?.name?.let { KrmInfoRow("Responsable", it) }
            docFmtDate(detail.startDate)?.let { KrmInfoRow("Début", it) }
            docFmtDate(detail.endDate)?.let { KrmInfoRow("Fin", it) }
            // Only an explicit false hides the money rows. A null flag is treated as visible.
            if (detail.financialsVisible != false) {
                docFmtMoney(detail.budget, detail.currency)?.let { KrmInfoRow("Budget", it) }
                docFmtMoney(detail.contractAmount, detail.currency)?.let { KrmInfoRow("Montant contrat", it) }
            }
            // The HTML description is turned into plain text first, and the line is left out when
            // what remains is blank.
            detail.description?.projPlain()?.takeIf { it.isNotBlank() }?.let { Text(it, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) }
        }
    }
}

/** Pied de fiche. */
@Composable
fun ProjectDetailFooter() {
    // With no content, the 8 dp padding on each side makes the box a full-width spacer 16 dp tall.
    Box(Modifier.fillMaxWidth().padding(8.dp))
}


/** Texte brut d'une description HTML. */
fun String.projPlain(): String = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()

/** Membres du projet ; retrait et ajout si la gestion est permise. */
@Composable
fun MembersSection(
    members: List<ProjectMember>, canManage: Boolean, memberMenuState: MutableState<ProjectMember?>, detail: ProjectDetail,
    store: AuthStore, repo: ProjectRepository, scope: CoroutineScope, detailState: MutableState<ProjectDetail?>, uuid: String,
    missingState: MutableState<Set<String>>, primary: Color, busyActionState: MutableState<Boolean>,
    errorState: MutableState<String?>, infoState: MutableState<String?>, loadingState: MutableState<Boolean>,
    addingMemberState: MutableState<Boolean>,
) {
    ProjSection("Membres", members.size.toString()) {
        members.forEachIndexed { i, m ->
            Box {
                ProjLine(Icons.Filled.Person, m.name ?: m.email ?: "Membre", m.role, primary,
                    onClick = if (canManage && m.id != null) { { memberMenuState.value = m } } else null)
                // The menu is open for whichever member equals the one held in memberMenuState,
                // compared with ==. Dismissing the menu clears that state.
                DropdownMenu(expanded = memberMenuState.value == m, onDismissRequest = { memberMenuState.value = null }) {
                    DropdownMenuItem(text = { Text("Retirer du projet") }, leadingIcon = { Icon(Icons.Filled.PersonRemove, null) },
                        enabled = !busyActionState.value, onClick = {
                            memberMenuState.value = null
                            scope.launch {
                                busyActionState.value = true
                                try {
                                    // The menu can only be opened by a click that requires a
                                    // non-null id, which is what the !! relies on. The detail is
                                    // reloaded only after a successful removal.
                                    repo.removeMember(uuid, m.id!!)
                                    infoState.value = "Membre retiré."
                                    loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState)
                                } catch (e: Exception) {
                                    // A missing route adds "members" to the set of missing
                                    // features. Because it is a set, repeated failures add nothing
                                    // more. Any other failure sets the error text.
                                    if (e.isProjRouteMissing()) missingState.value = missingState.value + "members"
                                    else errorState.value = store.errorText(e)
                                }
                                // Reset on both the success and the failure path, which re-enables
                                // the menu item.
                                busyActionState.value = false
                            }
                        })
                }
            }
            // A divider is drawn between members but never after the last one.
            if (i < members.lastIndex) KrmDivider(indent = 46.dp)
        }
        if (canManage) {
            // Separates the add button from the list, and is skipped when there are no members
            // above it.
            if (members.isNotEmpty()) KrmDivider()
            Box(Modifier.padding(10.dp)) {
                KrmSecondaryButton("Ajouter un membre", icon = Icons.Filled.PersonAdd, onClick = { addingMemberState.value = true })
            }
        }
    }
}

/** Montant formaté dans la devise du projet, « — » si inconnu. */
fun Double?.projMoney(currency: String?): String = docFmtMoney(this, currency) ?: "—"

/** Pastille d'état : payé / en attente. */
@Composable
fun StatusPill(text: String, positive: Boolean) = KrmBadge(if (positive) "paid" else "pending", text)

/** Carte et style de texte des sous-écrans projet. */
internal object DS {
    val BodySm = KrmTheme.font(13)

    @Composable
    fun AppCard(content: @Composable ColumnScope.() -> Unit) = KrmCard(padding = 0.dp, content = content)
}

/** Totaux de l'échéancier : total HT, payé, reste. */
@Composable
fun projectSchedulesSummary(totalHt: Double, currency: String?, paidHt: Double) {
    KrmCard {
        KrmInfoRow("Total HT", totalHt.projMoney(currency))
        KrmInfoRow("Payé HT", paidHt.projMoney(currency))
        // The remainder is total minus paid, for example 1000 − 250 = 750. If paid is larger than
        // the total, the result is negative and is formatted as it is.
        KrmInfoRow("Reste HT", (totalHt - paidHt).projMoney(currency))
    }
}

/** Écran vide (fonction absente côté serveur, liste vide). */
@Composable
fun ProjectsEmpty(title: String, message: String) = KrmEmptyState(title, message)
