/*
 * Builds the scrolling list of one customer's record inside a pull-to-refresh box, from data and
 * state holders that all come from the calling screen. The caller owns every MutableState, so the
 * edit blocks, the delete prompt, the subscription tabs and the row list read and write the same
 * values the screen uses. The list shows an optional error banner first, then either a loading
 * spinner or nothing while the customer is null. Otherwise it lays out the sections in a fixed
 * order. Sections with content or a create right appear, and the module tabs close the list.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu du PullToRefreshBox de CustomerDetailScreen : liste défilante des
 * sections de la fiche client (identité, coordonnées, adresses, contacts,
 * groupes, notes, onglets des modules).
 */
@Composable
internal fun BoxScope.CustomerDetailPullContent(
    customer: CustomerDetail?,
    primaryId: androidx.compose.ui.graphics.Color,
    context: Context,
    canCreateDoc: Boolean,
    store: AuthStore,
    tabCanState: MutableState<Map<String, Map<String, Boolean>>>,
    uuid: String,
    reader: CustomerReadRepository,
    detailState: MutableState<CustomerDetail?>,
    manager: CustomerManageRepository,
    scope: CoroutineScope,
    tabs: List<Pair<String, String>>,
    tabState: MutableState<String>,
    nav: NavController,
    repo: CustomerRepository,
    visibleIds: Set<String>,
    forbiddenTabsState: MutableState<Set<String>>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    creatingDocState: MutableState<Boolean>,
    emailingState: MutableState<Boolean>,
    addressEditState: MutableState<Pair<Boolean, CustomerAddress?>>,
    pendingDeleteState: MutableState<Pair<String, suspend (CustomerManageRepository) -> Unit>?>,
    contactEditState: MutableState<Pair<Boolean, CustomerContact?>>,
    noteEditState: MutableState<Pair<Boolean, CustomerNote?>>,
    subStatusState: MutableState<String>,
    subQueryState: MutableState<String>,
    subRowsState: MutableState<List<SubRow>>,
    subStatusesState: MutableState<List<SubFacet>>,
    subSummaryState: MutableState<String?>,
    subErrorState: MutableState<String?>,
    subLoadingState: MutableState<Boolean>,
    subHasMoreState: MutableState<Boolean>,
    subTotalState: MutableState<Int?>,
    subPageState: MutableState<Int>,
) {
    // Padding and item gaps both use KrmTheme.spacing, so the space at the edges equals the gap
    // between sections.
    val draw = Modifier.fillMaxSize()
    val pe = PaddingValues(KrmTheme.spacing)
    val pull = Arrangement.spacedBy(KrmTheme.spacing)
    LazyColumn(modifier = draw, contentPadding = pe, verticalArrangement = pull) {
      // The banner is added before the null check, so a failed load with no customer still shows
      // its message.
      errorState.value?.let { msg ->
        item {
          com.renmefen.mobile.ui.components.KrmErrorBanner(msg)
        }
      }
      if (customer == null) {
        if (loadingState.value) item {
          com.renmefen.mobile.ui.components.KrmLoading()
        }
        // This only ends the list-building lambda. With a null customer and loading false, the
        // list holds at most the error banner.
        return@LazyColumn
      }
      // En-tête identité.
      item {
        CustomerDetailCardItem(customer, primaryId, context)
      }
      customer.stats?.let { st ->
        item {
          CustomerStatsRow(st, customer)
        }
      }
      // canCreateDoc is decided by the caller. This composable only chooses whether to show the
      // button.
      if (canCreateDoc) item {
        CustomerFx_CreateQuoteButton(creatingDocState)
      }
      // The email button depends on allows, called with the key "email_send" and the two
      // capability names.
      if (allows(customer, store, "email_send", "customers.manage", "customers.email")) item {
        EmailButtonItem(emailingState)
      }
      // Coordonnées : icône, valeur, libellé et action au clic.
      val info = ArrayList<Pair<Triple<androidx.compose.ui.graphics.vector.ImageVector, String, String>, () -> Unit>>()
      // takeIf drops blank values, so a phone of "  " adds no row. Each entry pairs the icon,
      // value and label with a click action that captures the value v.
      customer.phone?.takeIf { it.isNotBlank() }?.let { v ->
        info.add(Triple(Icons.Filled.Phone, v, "Téléphone") to { dial(context, v) })
      }
      customer.mobile?.takeIf { it.isNotBlank() }?.let { v ->
        info.add(Triple(Icons.Filled.Smartphone, v, "Mobile") to { dial(context, v) })
      }
      customer.email?.takeIf { it.isNotBlank() }?.let { v ->
        info.add(Triple(Icons.Filled.Email, v, "E-mail") to { mail(context, v) })
      }
      customer.website?.takeIf { it.isNotBlank() }?.let { v ->
        info.add(Triple(Icons.Filled.Language, v, "Site web") to { web(context, v) })
      }
      // Blank identifiers are skipped. For example, siret "123" with a blank vatNumber gives
      // ["SIRET 123"].
      val legal = listOfNotNull(customer.siret?.takeIf { it.isNotBlank() }?.let { "SIRET $it" }, customer.vatNumber?.takeIf { it.isNotBlank() }?.let { "TVA $it" })
      // The block appears if either the contact rows or the legal lines have at least one entry.
      if (info.isNotEmpty() || legal.isNotEmpty()) item {
        InfoBlock(info, legal)
      }
      // Commande publique : Chorus (code service + engagement).
      val chorus = listOfNotNull(customer.publicServiceCode?.takeIf { it.isNotBlank() }?.let { "Code service" to it }, customer.publicEngagementNumber?.takeIf { it.isNotBlank() }?.let { "N° d'engagement" to it })
      // Both conditions must hold. A "public" customer with both codes blank gets no block, and a
      // non-public customer never gets one.
      if (customer.type == "public" && chorus.isNotEmpty()) item {
        ChorusBlock(chorus)
      }
      // Section Adresses — visible si contenu OU créateur.
      val addresses = customer.addresses.orEmpty().filter { !it.line.isNullOrBlank() }
      // Addresses whose line is null or blank were filtered out just above. A customer with only
      // such addresses shows the section only when addrCreate is true. A missing "addresses" key
      // in the map passes null on.
      val addrTabCan = tabCanState.value["addresses"]
      // The create flag combines three inputs: the tab-level entry, the customers.addresses
      // capability and the allows result.
      val addrCreate = customerTabCreate(addrTabCan, store.hasCapability("customers.addresses"), allows(customer, store, "addresses_create", "customers.create", "customers.addresses"))
      val addrUpdate = allows(customer, store, "addresses_update", "customers.update", "customers.addresses")
      val addrDelete = allows(customer, store, "addresses_delete", "customers.delete", "customers.addresses")
      if (addresses.isNotEmpty() || addrCreate) item {
        AddressesBlock(addresses, addrCreate, addrUpdate, addrDelete, customer, uuid, reader, detailState, tabCanState, store, context, addressEditState, errorState, pendingDeleteState)
      }
      // Section Contacts — pilotée capability customers.contacts + perms
      // per-row ; visible si contenu OU créateur (même pattern qu'adresses).
      val contacts = customer.contacts ?: emptyList()
      val contactsTabCan = tabCanState.value["contacts"]
      val ctCreate = customerTabCreate(contactsTabCan, store.hasCapability("customers.contacts"), allows(customer, store, "contacts_create", "customers.create", "customers.contacts"))
      val ctUpdate = allows(customer, store, "contacts_update", "customers.update", "customers.contacts")
      val ctDelete = allows(customer, store, "contacts_delete", "customers.delete", "customers.contacts")
      if (contacts.isNotEmpty() || ctCreate) item {
        ContactsBlock(contacts, ctCreate, ctUpdate, ctDelete, customer, uuid, reader, detailState, tabCanState, store, context, primaryId, contactEditState, errorState, pendingDeleteState)
      }
      // Section Groupes — capability customers.groups.
      if (store.hasCapability("customers.groups")) {
        // The key contains the group count, so a change in size gives a new item key and drops any
        // state kept inside GroupsBlock. A null list gives the key "groups-null".
        item(key = "groups-${customer.groups?.size}") { GroupsBlock(customer, uuid, store) }
      }
      // Bank and commercial blocks are added for every loaded customer, with no capability check
      // here, and keep fixed keys.
      item(key = "bank") { BankBlock(customer, uuid) }
      item(key = "commercial") { CommercialBlock(customer, uuid, store) }
      // Section Notes — pilotée capability customers.notes + perms
      // per-row ; visible si contenu OU créateur.
      val customerNotes = customer.customerNotes ?: emptyList()
      val notesTabCan = tabCanState.value["notes"]
      val noteCreate = customerTabCreate(notesTabCan, store.hasCapability("customers.notes"), allows(customer, store, "notes_create", "customers.create", "customers.notes"))
      val noteUpdate = allows(customer, store, "notes_update", "customers.update", "customers.notes")
      val noteDelete = allows(customer, store, "notes_delete", "customers.delete", "customers.notes")
      // Pinning passes "customers.manage" to allows, where update and delete pass their own
      // capability names.
      val notePin = allows(customer, store, "notes_pin", "customers.manage", "customers.notes")
      if (customerNotes.isNotEmpty() || noteCreate) item {
        // Only the notes block also receives manager and scope, alongside the same shared edit,
        // error and pending-delete states as the address and contact blocks.
        NotesBlock(customerNotes, noteCreate, noteUpdate, notePin, manager, scope, customer, uuid, reader, detailState, tabCanState, store, noteDelete, noteEditState, errorState, primaryId, pendingDeleteState)
      }
      // The footer comes after the notes for every loaded customer, before any module tabs.
      item { FooterBlock(customer, uuid) }
      // Onglets des modules actifs.
      if (tabs.isNotEmpty()) {
        // The header receives the tab list and tabState together with the subscription status,
        // query, rows, facets and summary states.
        item {
          SubscriptionTabs(tabs, tabState, customer, subStatusState, subQueryState, subRowsState, subStatusesState, subSummaryState)
        }
        // A subscription error sits between the tab header and the rows. It is separate from
        // errorState and the top banner.
        subErrorState.value?.let { msg -> item { SubscriptionError(msg) } }
        // Liste des lignes selon l'onglet choisi.
        item {
          // The row list gets the subscription states plus repo, nav and scope. It also shares
          // tabCanState and forbiddenTabsState with the sections above, so their values are the
          // same ones the address, contact and note flags read.
          CustomerSubRowsItem(subRowsState, subLoadingState, subQueryState, subStatusState, nav, subHasMoreState, scope, tabState, repo, uuid, visibleIds, tabCanState, forbiddenTabsState, tabs, store, subTotalState, subErrorState, subPageState, subStatusesState, subSummaryState)
        }
      }
      // Garde un peu de respiration en bas.
      item { androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(KrmTheme.spacing * 2)) }
    }
}
