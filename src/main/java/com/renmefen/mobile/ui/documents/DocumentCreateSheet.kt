/*
 * Shows a bottom sheet that collects a document type, a customer and an optional title, then
 * creates a draft through DocumentRepository and passes the result to onCreated. The customer can
 * come from presetCustomer, from a debounced search with a one-time auto-pick for the initial
 * query, or from the Jules bridge, which resolves a prefill name with JulesCustomerMatch. The
 * Jules screen declaration mirrors the type, customer and title fields. Its onFill callback writes
 * back into the same state, and replacing julesActive restarts the bridge effect. Both effects and
 * create() do nothing while there is no session-backed repository.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.shell.JulesCreateForm
import com.renmefen.mobile.ui.shell.JulesCreatePrefill
import com.renmefen.mobile.ui.shell.JulesCustomerCandidate
import com.renmefen.mobile.ui.shell.JulesCustomerMatch
import com.renmefen.mobile.ui.shell.JulesCustomerResolution
import com.renmefen.mobile.ui.shell.JulesFormField
import com.renmefen.mobile.ui.shell.JulesPrefillBanner
import com.renmefen.mobile.ui.shell.JulesScreenDecl
import com.renmefen.mobile.ui.shell.JulesScreenForm
import com.renmefen.mobile.ui.shell.JulesScreenLogic
import com.renmefen.mobile.ui.shell.KrmJulesScreen
import com.renmefen.mobile.ui.shell.KrmJulesSheetButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Slug and label pairs. The slug is what create() sends and what onFill accepts as a type, the
 * label is the chip text, and the list order is the chip order.
 */
val DOC_CREATE_TYPES = listOf(
    "quote" to "Devis", "invoice" to "Facture", "proforma" to "Proforma",
    "delivery_note" to "Bon de livraison", "purchase_order" to "Bon de commande", "credit_note" to "Avoir",
)

/** 1-tap create -> opens the draft. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentCreateSheet(
    initialType: String = "quote",
    initialCustomerQuery: String? = null,
    presetCustomer: DocCustomerHit? = null,
    presetCustomerUuid: String? = null,
    presetAffaireUuid: String? = null,
    julesPrefill: JulesCreatePrefill? = null,
    julesNote: String? = null,
    onDismiss: () -> Unit,
    onCreated: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes. It is null without a session, in which case both
    // effects return at once and create() is a no-op.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }

    // These states are remembered without keys, so initialType, initialCustomerQuery,
    // presetCustomer and julesPrefill are read only on first composition; later parameter changes
    // are ignored.
    var type by remember { mutableStateOf(initialType) }
    var query by remember { mutableStateOf(initialCustomerQuery.orEmpty()) }
    var hits by remember { mutableStateOf(emptyList<DocCustomerHit>()) }
    var customer by remember { mutableStateOf(presetCustomer) }
    var title by remember { mutableStateOf(julesPrefill?.title.orEmpty()) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set after the first successful search, whether or not it matched, so the initial-query
    // auto-link is tried at most once. If that first search throws, it stays false and the next
    // search tries again.
    var autoPicked by remember { mutableStateOf(false) }

    // -- Jules create context (prefill + customer bridge + fill resolution) ---------
    var julesCustomerNote by remember { mutableStateOf<String?>(null) }
    // Used as an effect key: assigning a new prefill here in onFill reruns the customer bridge
    // below.
    var julesActive by remember { mutableStateOf(julesPrefill) }
    var julesBanner by remember { mutableStateOf(julesNote) }

    // Jules customer bridge: re-resolve a contextual prefill name against the live endpoint.
    LaunchedEffect(repo, julesActive) {
        val r = repo ?: return@LaunchedEffect
        val ref = julesActive?.customer ?: return@LaunchedEffect
        // An already chosen customer, preset or picked, always wins over the prefill name.
        if (customer != null) return@LaunchedEffect
        val resolution = JulesCustomerMatch.run(ref) { q -> r.searchCustomers(q).map { JulesCustomerCandidate(it.id, null, it.name) } }
        // The check is repeated because customer is not a key of this effect, so the user may have
        // picked someone while the search was suspended. Without it, the match would overwrite
        // that choice.
        if (resolution is JulesCustomerResolution.Matched && customer == null) {
            customer = DocCustomerHit(resolution.candidate.id, resolution.candidate.name, null)
        }
        // The note is set for every resolution outcome, so the banner can explain a miss or an
        // ambiguity as well as a match.
        julesCustomerNote = JulesCustomerMatch.note(resolution, ref)
    }

    // debounced customer search
    LaunchedEffect(repo, query, customer) {
        val r = repo ?: return@LaunchedEffect
        if (customer != null || query.isBlank()) {
            // Clears stale results so the list disappears as soon as a customer is chosen or the
            // field is emptied.
            hits = emptyList(); return@LaunchedEffect
        }
        delay(store.runtime.searchDebounce)
        searching = true; searchError = null
        try {
            hits = r.searchCustomers(query.trim())
            // Auto-lier : seulement pour le texte fourni à l'ouverture, jamais une recherche libre —
            // si une seule cible correspond, on la présélectionne.
            if (!autoPicked && initialCustomerQuery != null) {
                autoPicked = true
                // singleOrNull yields null on zero or several matches. For example, with the
                // initial query "dupont" and hits "Dupont" and " DUPONT", both compare equal after
                // trim and ignoring case, nothing is picked, and the user chooses.
                hits.singleOrNull {
                    it.name?.trim().equals(initialCustomerQuery.trim(), ignoreCase = true)
                }?.let { customer = it }
            }
        } catch (e: CancellationException) {
            // The spinner is reset before rethrowing because the next run may exit early on a
            // blank query or a chosen customer and would never clear it.
            searching = false; throw e
        } catch (e: Exception) { searchError = store.errorText(e) }
        searching = false
    }

    fun create() {
        val r = repo ?: return
        // Prevents a second request while one is in flight; busy is cleared only after the create
        // call returns or fails.
        if (busy) return
        scope.launch {
            busy = true; error = null
            try {
                // Arguments are positional: type slug, picked customer id, title with blank sent
                // as null, fallback customer uuid, then affaire uuid.
                val doc = r.create(
                    type,
                    customer?.id,
                    title.ifBlank { null },
                    // The preset customer uuid only applies when no customer is picked.
                    if (customer == null) presetCustomerUuid else null,
                    presetAffaireUuid,
                )
                // The caller gets the created draft; busy is still reset afterwards, so a sheet
                // that stays open becomes usable again.
                onCreated(doc)
            } catch (e: Exception) { error = store.errorText(e) }
            busy = false
        }
    }

    // Rebuilt on every recomposition from the current state. The customer field carries the id as
    // a string, or an empty string when none is picked, and its label comes from the name.
    val julesForm = JulesScreenForm(
        "Nouveau document",
        listOf(
            JulesFormField("type", "Type de document", "select", type, DOC_CREATE_TYPES.map { it.first }),
            JulesFormField("customer_id", JulesScreenLogic.customerLabel(customer?.name), "search", customer?.id?.toString().orEmpty()),
            JulesFormField("title", "Objet", "text", title),
        ),
    )
    val decl = JulesScreenDecl(form = julesForm)
    // onFill applies the type only if it is one of the known slugs, otherwise the current type is
    // kept. The remaining fields are turned into a prefill using that type, and the title is
    // replaced only when the prefill carries one.
    KrmJulesScreen(
        "documents", "new", "Nouveau document", decl, true,
        onFill = { fields ->
            fields.firstOrNull { it.name == "type" }?.value?.trim()
                ?.takeIf { v -> DOC_CREATE_TYPES.any { it.first == v } }
                ?.let { type = it }
            val p = JulesCreatePrefill.make(fields.filter { it.name != "type" }, JulesCreateForm.Document(type))
            p.title?.let { title = it }
            if (p.customer != null) {
                // The bridge skips resolution when a customer is set, so it must be cleared for
                // the new name to be looked up.
                customer = null // re-resolve the customer for the new prefill
                julesCustomerNote = null
            }
            julesActive = p
            julesBanner = JulesScreenLogic.fillBanner(fields, julesForm)
        },
    )

    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // imePadding keeps the button and fields above the soft keyboard while searching or typing
        // the title.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Nouveau document", modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(17, FontWeight.Bold))
                KrmJulesSheetButton()
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
            }
            // Capped at 600dp and scrollable so long result lists do not push the create button
            // off screen.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The customer note appears only together with a banner; a note without a banner
                // is not shown.
                julesBanner?.let {
                    JulesPrefillBanner(it, julesCustomerNote)
                }
                error?.let { KrmErrorBanner(it) }

                // type chips
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DOC_CREATE_TYPES.forEach { (slug, label) ->
                        KrmChip(label = label, selected = type == slug, onClick = { type = slug })
                    }
                }

                Text("CLIENT", color = KrmTheme.Gray.textMuted, style = KrmTheme.labelFont)
                // With a customer set, a summary card replaces the search UI. "Changer" clears it,
                // which reruns the search effect with the query still in the field.
                customer?.let { c ->
                    KrmCard(padding = 12.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Person, null, tint = krmPrimary, modifier = Modifier.size(18.dp))
                            Text(c.name ?: "Client", modifier = Modifier.weight(1f).padding(start = 8.dp), color = KrmTheme.Gray.g800, style = KrmTheme.font(14, FontWeight.Medium))
                            TextButton(onClick = { customer = null }) { Text("Changer", color = krmPrimary) }
                        }
                    }
                } ?: run {
                    KrmSearchBar(query = query, onQueryChange = { query = it }, placeholder = "Rechercher un client…")
                    searchError?.let { Text("Recherche client indisponible : $it", color = KrmTheme.warning, style = KrmTheme.captionFont) }
                    if (searching) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = krmPrimary)
                    if (hits.isNotEmpty()) {
                        KrmCard(padding = 0.dp) {
                            hits.forEachIndexed { i, c ->
                                Row(
                                    Modifier.fillMaxWidth().clickable { customer = c }.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(c.name ?: "Client", color = KrmTheme.Gray.g800, style = KrmTheme.font(14, FontWeight.SemiBold))
                                        c.email?.let { Text(it, color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont) }
                                    }
                                    Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g400)
                                }
                                // Dividers go between rows only: with 3 hits, dividers follow
                                // indices 0 and 1.
                                if (i < hits.size - 1) HorizontalDivider(color = KrmTheme.border, modifier = Modifier.padding(start = 12.dp))
                            }
                        }
                    } else if (!searching && query.isNotBlank() && searchError == null) {
                        Text("Aucun client trouvé.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                    }
                }

                KrmTextField(
                    "Objet (facultatif)", title, { title = it },
                    placeholder = "Ex. Remplacement chaudière",
                )

                // The warning is shown only when neither a picked customer nor presetCustomerUuid
                // would be sent, mirroring the fallback used in create(). The button itself stays
                // enabled.
                Text(
                    if (customer == null && presetCustomerUuid == null) "Choisissez le client du document : il est obligatoire."
                    else "Le brouillon s'ouvre ensuite pour ajouter ses lignes.",
                    color = if (customer == null && presetCustomerUuid == null) KrmTheme.warning else KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
                // The label follows the selected type, and switches to a progress text while a
                // creation is in flight.
                KrmPrimaryButton(
                    text = if (busy) "Création…" else JulesCreateForm.createDocumentLabel(type),
                    icon = Icons.Filled.NoteAdd,
                    loading = busy,
                    onClick = { create() },
                )
            }
        }
    }
}
