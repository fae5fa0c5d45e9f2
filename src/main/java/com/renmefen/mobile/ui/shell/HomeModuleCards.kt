/*
 * Home cards that each show up to five rows from one module. Most of them pair rememberHomeItems
 * with a repository call and pass the state to HomeListCard, along with a lambda that maps each
 * item to a title and an optional subtitle and another that navigates to the item's route. Cards
 * that take an argument pass it as the key, so a new value triggers a reload. The tickets,
 * interventions and product lookup cards hold their own state, which starts as an empty list
 * rather than null, so they show their empty text instead of a spinner while loading. Every
 * trailing block at these call sites goes to HomeListCard's top slot, under the header.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Task
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.affaires.AffaireRepository
import com.renmefen.mobile.ui.communication.CommunicationRepository
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.customers.CustomerRepository
import com.renmefen.mobile.ui.documents.DocumentRepository
import com.renmefen.mobile.ui.fleet.FleetRepository
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.hr.HrRepository
import com.renmefen.mobile.ui.interventions.InterventionCreateSheet
import com.renmefen.mobile.ui.interventions.InterventionRepository
import com.renmefen.mobile.ui.interventions.InterventionRow
import com.renmefen.mobile.ui.maintenance.MaintenanceRepository
import com.renmefen.mobile.ui.messaging.MessagingRepository
import com.renmefen.mobile.ui.pim.PimProductItem
import com.renmefen.mobile.ui.pim.PimRepository
import com.renmefen.mobile.ui.projects.ProjectRepository
import com.renmefen.mobile.ui.tickets.TicketItem
import com.renmefen.mobile.ui.tickets.TicketNewSheet

// Cartes d'accueil alimentées par les listes des modules (5 lignes au plus).

@Composable
internal fun ConversationsListCard(nav: NavController) {
    // With no key, this list reloads only when the session changes.
    val items = rememberHomeItems { MessagingRepository(it).conversations().conversations }
    // The title falls back from title to name to a fixed label. The subtitle joins sender and
    // preview, so only the preview shows when the sender is null, and the row stays on one line
    // when there is no last message.
    HomeListCard(Icons.AutoMirrored.Filled.Chat, "Conversations", "Aucune conversation.", items.value,
        { c -> (c.title ?: c.name ?: "Conversation") to c.lastMessage?.let { m -> listOfNotNull(m.senderName, m.preview).joinToString(" : ") } },
        { c -> nav.navigate("messaging/conv/${c.uuid}") }) { ConversationsListSeeAllLink(nav) }
}

@Composable
internal fun ConversationWatchCard(nav: NavController, conversationUuid: String) {
    // Keyed on the uuid. The single result is wrapped in a list, and a failing lookup yields an
    // empty list, which shows the not-found text.
    val items = rememberHomeItems(conversationUuid) { listOf(MessagingRepository(it).show(conversationUuid)) }
    HomeListCard(Icons.Filled.Visibility, "Conversation suivie", "Conversation introuvable.", items.value,
        { c -> (c.title ?: c.name ?: "Conversation") to c.lastMessage?.let { m -> listOfNotNull(m.senderName, m.preview).joinToString(" : ") } },
        { c -> nav.navigate("messaging/conv/${c.uuid}") }) { ConversationWatchOpenLink(nav, conversationUuid) }
}

@Composable
internal fun AffairesListCard(nav: NavController) {
    // No page size is sent here, but rememberHomeItems still trims the list to five rows.
    val items = rememberHomeItems { AffaireRepository(it).list().items }
    HomeListCard(Icons.Filled.Construction, "Affaires", "Aucune affaire.", items.value,
        { a -> (a.name ?: a.code ?: "Affaire") to listOfNotNull(a.customerName, a.statusLabel).joinToString(" · ") },
        { a -> nav.navigate("affaires/${a.uuid}") }) { AffairesListSeeAllLink(nav) }
}

@Composable
internal fun AffaireWatchCard(nav: NavController, affaireUuid: String) {
    val items = rememberHomeItems(affaireUuid) { listOf(AffaireRepository(it).show(affaireUuid)) }
    // Progress gets a percent suffix, so 40 gives "40 %". Missing parts drop out of the " · "
    // join.
    HomeListCard(Icons.Filled.Visibility, "Affaire suivie", "Affaire introuvable.", items.value,
        { a -> (a.name ?: a.code ?: "Affaire") to listOfNotNull(a.statusLabel, a.progress?.let { p -> "$p %" }).joinToString(" · ") },
        { a -> nav.navigate("affaires/${a.uuid}") }) { AffaireWatchOpenLink(nav, affaireUuid) }
}

@Composable
internal fun ProjectsListCard(nav: NavController) {
    // perPage = 5 limits the request itself, so the later trim to five changes nothing.
    val items = rememberHomeItems { ProjectRepository(it).list(perPage = 5).items }
    HomeListCard(Icons.Filled.Task, "Projets", "Aucun projet.", items.value,
        { p -> (p.name ?: p.code ?: "Projet") to listOfNotNull(p.customerName, p.progress?.let { v -> "$v %" }).joinToString(" · ") },
        { p -> nav.navigate("projects/${p.uuid}") }) { ProjectsListHomeCardContent(nav) }
}

@Composable
internal fun CustomersListCard(nav: NavController) {
    val items = rememberHomeItems { CustomerRepository(it).list(perPage = 5).items }
    // A null city leaves the row showing only the name.
    HomeListCard(Icons.Filled.People, "Clients", "Aucun client.", items.value,
        { c -> (c.name ?: c.code ?: "Client") to c.city },
        { c -> nav.navigate("customers/${c.uuid}") }) { CustomersListSeeAllLink(nav) }
}

@Composable
internal fun RecentDocumentsCard(nav: NavController) {
    val items = rememberHomeItems { DocumentRepository(it).list(perPage = 5).items }
    // The title falls back from number to title to type label, and finally to "Brouillon".
    HomeListCard(Icons.Filled.Description, "Documents récents", "Aucun document.", items.value,
        { d -> (d.number ?: d.title ?: d.typeLabel ?: "Brouillon") to listOfNotNull(d.customer, d.statusLabel).joinToString(" · ") },
        { d -> nav.navigate("documents/${d.uuid}") }) { DocumentsRecentSeeAllLink(nav) }
}

@Composable
internal fun DocumentsStatusCard(nav: NavController, status: String) {
    // Keyed on status, so a different status reloads the list.
    val items = rememberHomeItems(status) { DocumentRepository(it).list(status = status, perPage = 5).items }
    HomeListCard(Icons.AutoMirrored.Filled.ReceiptLong, "Documents par statut", "Aucun document.", items.value,
        { d -> (d.number ?: d.title ?: d.typeLabel ?: "Brouillon") to listOfNotNull(d.customer, d.statusLabel).joinToString(" · ") },
        { d -> nav.navigate("documents/${d.uuid}") }) { DocumentsStatusSeeAllLink(nav) }
}

@Composable
internal fun HrPendingCard(nav: NavController) {
    // Only expenses with status "pending" are requested. The route uses id rather than a uuid.
    val items = rememberHomeItems { HrRepository(it).expenses(status = "pending").items }
    HomeListCard(Icons.Filled.Wallet, "Notes de frais à valider", "Rien à valider.", items.value,
        { r -> (r.title ?: r.reference ?: "Note de frais") to r.employeeName },
        { r -> nav.navigate("expenses/${r.id}") }) { HrPendingSeeAllLink(nav) }
}

@Composable
internal fun MailInboxCard(nav: NavController) {
    val items = rememberHomeItems { CommunicationRepository(it).inbox(null, false, null, 1).items }
    // Without a sender name, the subtitle shows the sender address.
    HomeListCard(Icons.Filled.Email, "Boîte de réception", "Aucun e-mail.", items.value,
        { m -> (m.subject ?: "(sans objet)") to (m.fromName ?: m.fromEmail) },
        { m -> nav.navigate("mail/${m.uuid}") }) { MailInboxHomeCardTrailing(nav)() }
}

@Composable
internal fun GedRecentCard(nav: NavController) {
    // Files are sorted newest first on their createdAtIso text before the trim to five. Files with
    // a null value sort last, and a null file list becomes empty. Text order matches time order
    // only when the timestamps share one format.
    val items = rememberHomeItems { GedRepository(it).browse(null).files?.sortedByDescending { f -> f.createdAtIso } }
    // Every row opens the ged tab, not the file that was clicked.
    HomeListCard(Icons.Filled.Folder, "Fichiers récents", "Aucun fichier.", items.value,
        { f -> (f.filename ?: f.originalFilename ?: "Fichier") to f.sizeHuman },
        { navigateTab(nav, "ged") }) { GedRecentSeeAllLink(nav) }
}

@Composable
internal fun FleetMapCard(nav: NavController) {
    val items = rememberHomeItems { FleetRepository(it).list(null, null, null, 1).items }
    // The subtitle prefers the last known address and otherwise uses brand and model.
    HomeListCard(Icons.Filled.DirectionsCar, "Véhicules", "Aucun véhicule.", items.value,
        { v -> (v.registration ?: v.brandModel ?: "Véhicule") to (v.lastAddress ?: v.brandModel) },
        { v -> nav.navigate("fleet/${v.uuid}") }) { FleetMapSeeAllLink(nav) }
}

@Composable
internal fun MaintenanceContractsCard(nav: NavController) {
    val items = rememberHomeItems { MaintenanceRepository(it).contracts(perPage = 5).items }
    // take(10) keeps the first ten characters of the next visit, which is the date part when the
    // value is a "YYYY-MM-DDThh:mm…" timestamp.
    HomeListCard(Icons.Filled.Build, "Contrats de maintenance", "Aucun contrat.", items.value,
        { c -> (c.name ?: c.reference ?: "Contrat") to listOfNotNull(c.customer, c.nextVisitAt?.take(10)).joinToString(" · ") },
        { c -> nav.navigate("maintenance/contract/${c.uuid}") }) { MaintenanceContractsHomeCardTrailing(nav)() }
}

/** Carte « maintenance_visits » : passages en retard puis à venir ; [card] en donne la clé. */
@Composable
internal fun HomeCard(card: HomeCardEntry, nav: NavController) {
    // Overdue visits come before upcoming ones, and the trim applies after the two lists are
    // joined. With 3 overdue and 4 upcoming, all 3 overdue show plus the first 2 upcoming.
    val items = rememberHomeItems(card.key) { MaintenanceRepository(it).passages().let { p -> p.overdue.orEmpty() + p.passages.orEmpty() } }
    // The start value is cut to its first ten characters. Rows without a contract uuid do nothing
    // when clicked.
    HomeListCard(Icons.Filled.EventRepeat, "Visites de maintenance", "Aucune visite prévue.", items.value,
        { p -> (p.contractName ?: "Passage") to listOfNotNull(p.start.take(10), p.status).joinToString(" · ") },
        { p -> p.contractUuid?.let { nav.navigate("maintenance/contract/$it") } }) { MaintenanceVisitsHomeCardTrailing(nav)() }
}

@Composable
internal fun TicketsListCard(nav: NavController) {
    val store = LocalAuthStore.current
    // The list starts empty rather than null, so this card never shows the spinner.
    val items = remember { mutableStateOf<List<TicketItem>>(emptyList()) }
    val can = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val showNew = remember { mutableStateOf(false) }
    // This counter only restarts the effect below; creating a ticket increments it to reload the
    // list.
    val reload = remember { mutableStateOf(0) }
    // Reruns on a new session or a new reload value, and the loader writes its result into items.
    LaunchedEffect(store.session, reload.value) { loadTicketsListHomeCard(store, items) }
    HomeListCard(Icons.Filled.SupportAgent, "Tickets ouverts", "Aucun ticket ouvert.", items.value,
        { t -> (t.subject ?: t.number ?: "Ticket") to listOfNotNull(t.customerName, t.statusLabel).joinToString(" · ") },
        { t -> t.id?.let { nav.navigate("tickets/$it") } }) { TicketsListHomeCardContent(store, nav, can, showNew) }
    // A created ticket closes the sheet and bumps reload, which runs loadTicketsListHomeCard
    // again.
    if (showNew.value) TicketNewSheet(onDismiss = { showNew.value = false }, onCreated = { showNew.value = false; reload.value++ })
}

@Composable
internal fun InterventionsRecentCard(nav: NavController) {
    val store = LocalAuthStore.current
    val items = remember { mutableStateOf<List<InterventionRow>>(emptyList()) }
    val showNew = remember { mutableStateOf(false) }
    LaunchedEffect(store.session) {
        // Handled like rememberHomeItems: a failure gives an empty list, and otherwise the first
        // five rows are kept.
        store.session?.let { s -> items.value = runCatching { InterventionRepository(s).list().items }.getOrNull().orEmpty().take(5) }
    }
    HomeListCard(Icons.Filled.Handyman, "Interventions récentes", "Aucune intervention.", items.value,
        { i -> (i.title ?: i.reference ?: "Intervention") to listOfNotNull(i.customerName, i.date?.take(10)).joinToString(" · ") },
        { i -> nav.navigate("interventions/${i.uuid}") }) { InterventionsRecentHomeCardTrailing(store, nav, items, showNew)() }
    // After creation the screen navigates to the new intervention rather than reloading this list.
    if (showNew.value) InterventionCreateSheet(onDismiss = { showNew.value = false },
        onCreated = { d -> showNew.value = false; nav.navigate("interventions/${d.uuid}") })
}

/** Recherche produit : les 5 premiers articles PIM pour la saisie ; un clic ouvre la fiche. */
@Composable
internal fun PimLookupCard(nav: NavController) {
    val store = LocalAuthStore.current
    val query = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<PimProductItem>>(emptyList()) }
    // Each edit of the query restarts the effect, which cancels the search in progress.
    LaunchedEffect(store.session, query.value) {
        store.session?.let { loadPimLookupItems(PimRepository(it), query.value, items) }
    }
    HomeListCard(Icons.Filled.Inventory2, "Recherche produit", "Aucun produit.", items.value,
        { p -> (p.name ?: p.sku ?: "Produit") to p.sku },
        { p -> nav.navigate("pim/${p.id}") }, { PimLookupHomeCardTrailing(nav)() }) {
        KrmSearchBar(query.value, { query.value = it }, Modifier.padding(horizontal = 14.dp), placeholder = "Nom, référence…")
    }
}
