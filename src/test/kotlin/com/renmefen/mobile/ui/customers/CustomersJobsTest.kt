package com.renmefen.mobile.ui.customers

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.renmefen.mobile.data.ApiReadCache

/** Les jobs du module Clients, menés depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CustomersJobsTest {
    private val server = StandIn.shared.also { it.reset() }

    /**
     * The lower order makes the compose rule the outer one, so dumpOnFailure runs inside it while
     * the UI still exists to dump.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure



    /**
     * A getter, so every use looks the row up again. After a delete it throws, which is why the
     * delete test checks with server.find instead.
     */
    private val durand get() = server.find("customers", "code", "C0001")!!

    @Suppress("UNCHECKED_CAST")
    private fun rows(key: String) = durand[key] as List<Map<String, Any?>>

    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    /**
     * Waits for the field, advances the main clock half a second and idles before typing. After
     * typing it advances a full second, so delayed work started by the input has run before the
     * next step.
     */
    private fun type(label: String, text: String) {
        ui.waitFor(label)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        // Several nodes can carry the label text; only the first one that accepts text input is
        // typed into.
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    /**
     * The first scrollable node is taken to be the page's own list. Its items are scrolled until a
     * partial text match is composed.
     */
    private fun reveal(text: String) =
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    /** Amène [text] à l'écran dans la feuille ouverte (la dernière liste défilante). */
    private fun revealInSheet(text: String) =
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true))

    /** Les nœuds placés à l'écran (une liste paresseuse garde aussi des lignes hors écran, de taille nulle). */
    private fun placed(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().filter { it.boundsInRoot.height > 0f }

    private fun tap(node: SemanticsNode) {
        // Matching on the semantics id lets a node found by its bounds be clicked even when other
        // nodes share its text or description.
        rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()
        rule.waitForIdle()
    }

    /** Fait défiler la fiche pour amener [text] en haut de l'écran, loin du bouton flottant de l'assistant. */
    private fun toTop(text: String) {
        reveal(text)
        val list = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        val y = placed(hasText(text, substring = true)).first().boundsInRoot.top
        // Scrolls by the distance between the text and the list top, less 40 px. With the text at
        // y = 900 and the list top at 100, it scrolls 760 and the text ends 40 px below the list
        // top.
        list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, y - list.fetchSemanticsNode().boundsInRoot.top - 40f) }
        rule.waitForIdle()
    }

    /** Les boutons-icônes à droite de la ligne qui montre [text], de gauche à droite. */
    private fun rowIcons(text: String): List<SemanticsNode> {
        // Uses the first placed node that shows the text as the row's bounds.
        val row = placed(hasText(text, substring = true)).first().boundsInRoot
        return placed(hasClickAction())
            .filter { it.boundsInRoot.center.y in row.top..row.bottom && it.boundsInRoot.left >= row.right - 1f }
            .sortedBy { it.boundsInRoot.left }
    }

    /** L'icône décrite par [description] la plus haute à l'écran (celle de la barre du haut). */
    private fun topMost(description: String) {
        // The "Supprimer le client" icon marks the top bar's height. The description node whose
        // centre is vertically nearest to it is clicked, which picks the bar's copy over others
        // lower on the page.
        val bar = rule.onNode(hasContentDescription("Supprimer le client")).fetchSemanticsNode().boundsInRoot.center.y
        val n = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().minBy { Math.abs(it.boundsInRoot.center.y - bar) }
        rule.onNode(androidx.compose.ui.test.SemanticsMatcher("node ${n.id}") { it.id == n.id }).performClick()
    }

    /** « Nouveau client », offert une fois la liste chargée (droit `can.create`). */
    private fun newCustomer() {
        // The icon appears only once the list has loaded, so the test waits for it before the
        // single-node click.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Nouveau client")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Nouveau client")).performClick()
    }

    private fun openDurand() {
        ui.start()
        ui.openFromMore("Clients")
        ui.click("Durand Bâtiment", substring = true)
        ui.waitFor("C0001 · Entreprise")
    }

    @Test
    fun listsSearchesAndFiltersCustomersByType() {
        ui.start()
        ui.openFromMore("Clients")
        // Both default customers are listed before any filter is applied.
        ui.waitFor("2 client(s)")
        ui.click("Particulier 1")
        ui.waitFor("1 client(s)")
        ui.waitFor("Sophie Bernard", substring = true)
        ui.click("Tous")
        ui.waitFor("2 client(s)")
        type("Rechercher (nom, code, e-mail)…", "durand")
        ui.waitFor("1 client(s)")
        ui.waitFor("Durand Bâtiment", substring = true)
    }

    @Test
    fun createsACustomerAndTheLocalRulesRefuseAMissingName() {
        ui.start()
        ui.openFromMore("Clients")
        newCustomer()
        ui.waitFor("Raison sociale *")
        ui.click("Enregistrer")
        ui.waitFor("La raison sociale est obligatoire.", substring = true)
        assertEquals(2, server.table("customers").size)
        type("Raison sociale *", "Atelier Morel")
        ui.click("Enregistrer")
        waitServer { server.find("customers", "name", "Atelier Morel") != null }
        // The created customer gets the next code after the two seeded ones.
        ui.waitFor("C0003", substring = true)
    }

    @Test
    fun opensACustomerWithItsBlocksAndTabs() {
        openDurand()
        ui.waitFor("SIRET 73282932000074 · TVA FR44732829320")
        ui.waitFor("Jean Durand")
        reveal("COMPTES BANCAIRES")
        ui.waitFor("FR76 •••• 1234 · AGRIFRPP · par défaut")
        reveal("Documents (2)")
        ui.click("Appels d'offres", substring = true)
        ui.waitFor("Rénovation école Jaurès", substring = true)
    }

    @Test
    fun editsThenDeletesACustomer() {
        openDurand()
        topMost("Modifier")
        ui.waitFor("Modifier le client")
        // The phone field is found by its current value and cleared, so the typed number replaces
        // it instead of being appended to it.
        rule.onAllNodes(hasSetTextAction() and hasText("0472000001")).onFirst().performTextClearance()
        type("Téléphone", "0472999999")
        ui.click("Enregistrer")
        waitServer { durand["phone"] == "0472999999" }
        rule.onNode(hasContentDescription("Supprimer le client")).performClick()
        ui.click("Confirmer")
        waitServer { server.find("customers", "code", "C0001") == null }
    }

    @Test
    fun aCustomerHeldByAnotherIsReadOnlyUntilTakenOverThenSaved() {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Petit", "email" to "hugo@demo.test"))
        server.table("edit_locks").add(mutableMapOf("type" to "customer", "id" to durand["uuid"], "session_id" to "web-hugo", "user_id" to 2L))
        openDurand()
        topMost("Modifier")
        ui.waitFor("Hugo Petit modifie Durand Bâtiment. Lecture seule pour ne pas écraser son travail.")
        ui.waitFor("Voir ses modifications")
        // While only reading, the last clickable "Enregistrer" must be disabled.
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().assertIsNotEnabled()
        ui.click("Reprendre la main")
        // Taking over leaves exactly one lock, now held by user 1.
        waitServer { server.table("edit_locks").single()["user_id"] == 1L }
        rule.onAllNodes(hasSetTextAction() and hasText("0472000001")).onFirst().performTextClearance()
        type("Téléphone", "0472999999")
        ui.click("Enregistrer")
        waitServer { durand["phone"] == "0472999999" }
    }

    @Test
    fun addsAContactAndAPinnedNote() {
        openDurand()
        ui.click("Ajouter un contact")
        type("Prénom *", "Lucie")
        type("Nom *", "Garnier")
        ui.click("Enregistrer")
        waitServer { rows("contacts").any { it["last_name"] == "Garnier" } }
        reveal("Lucie Garnier")
        reveal("Ajouter une note")
        ui.click("Ajouter une note")
        type("Titre", "Relance devis")
        ui.click("Enregistrer")
        waitServer { rows("customer_notes").any { it["title"] == "Relance devis" } }
        reveal("Relance devis")
        // Index 1 picks the second "Épingler" in tree order. The first belongs to the note already
        // seeded on this customer.
        rule.onAllNodes(hasContentDescription("Épingler"))[1].performClick()
        waitServer { rows("customer_notes").single { it["title"] == "Relance devis" }["is_pinned"] == true }
    }

    @Test
    fun attachesAndDetachesAGroupAndReadsCommercialTermsAndPurchases() {
        // The invoice's date is moved to today, so the purchases line counts it in the current
        // period.
        server.find("documents", "number", "F-2026-120")!!["date"] = java.time.LocalDate.now().toString()
        openDurand()
        reveal("+ Rattacher")
        ui.click("+ Rattacher")
        ui.waitFor("Rattacher à un groupe")
        // Dans la feuille (et non dans la fiche derrière elle).
        rule.onAllNodes(hasText("Grands comptes") and hasClickAction()).onLast().performClick()
        waitServer { rows("groups").map { it["name"] } == listOf("Grands comptes") }
        // The attached group shows as a chip, with two spaces before the cross, and tapping it
        // detaches the group.
        tap(placed(hasText("Grands comptes  ✕")).single())
        waitServer { rows("groups").isEmpty() }
        reveal("CONDITIONS ET ACHATS")
        ui.waitFor("Achats : 1 facture(s)", substring = true)
        ui.waitFor("paiement à 30 j · virement", substring = true)
    }

    @Test
    fun emailsTheCustomerWithADocumentAttached() {
        openDurand()
        ui.click("Envoyer un e-mail au client")
        ui.waitFor("Envoyer un mail")
        type("Objet", "Planning des travaux")
        type("Message", "Bonjour, voici le planning.")
        ui.click("Document")
        ui.waitFor("Joindre un document")
        ui.waitFor("Rénovation façade")
        // The last match is the item in the attachment sheet, not the document row on the page
        // behind it.
        rule.onAllNodes(hasText("Rénovation façade") and hasClickAction()).onLast().performClick()
        rule.waitForIdle()
        rule.onNode(hasContentDescription("Retirer Rénovation façade")).assertExists()
        ui.click("Envoyer")
        waitServer { server.table("sent_emails").size == 1 }
        val mail = server.table("sent_emails").single()
        assertEquals("Planning des travaux", mail["subject"])
        assertEquals("Bonjour, voici le planning.", mail["body"])
        assertEquals("jean@durand-batiment.fr", mail["recipient_id"])
        // The attachment is sent as the document's uuid.
        assertEquals(listOf("d0c00000-0000-4000-8000-000000000001"), mail["att_documents"])
    }

    @Test
    fun exportsTheFilteredCustomersAsCsv() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ui.start()
        ui.openFromMore("Clients")
        ui.click("Particulier 1")
        ui.waitFor("1 client(s)")
        rule.onNode(hasContentDescription("Exporter (CSV)")).performClick()
        lateinit var sent: android.content.Intent
        // Polls Robolectric's record of started activities until the share chooser appears.
        rule.waitUntil(10_000) { shadowOf(ui.app).nextStartedActivity?.also { sent = it } != null }
        assertEquals(android.content.Intent.ACTION_CHOOSER, sent.action)
        // The export writes a single file under cacheDir/exports, and that file is read back.
        val csv = java.io.File(ui.app.cacheDir, "exports").listFiles()!!.single().readText()
        assertTrue(csv, csv.contains("Code;Nom;Type;Statut;E-mail;Téléphone;Ville;Contacts;Adresses"))
        // Fields without a value stay empty between the semicolons.
        assertTrue(csv, csv.contains("C0002;Sophie Bernard;Particulier;Actif;sophie.bernard@mail.fr;;Villeurbanne;;"))
        // L'export suit le filtre affiché : l'entreprise n'y est pas.
        assertFalse(csv, csv.contains("C0001"))
    }

    @Test
    fun loadsMoreCustomersThenSortsByCreation() {
        (1..40).forEach { n ->
            server.insert("customers", mapOf("code" to "T%04d".format(n), "type" to "individual", "last_name" to "Client %02d".format(n), "status" to "active"))
        }
        ui.start()
        ui.openFromMore("Clients")
        ui.waitFor("42 client(s)")
        reveal("Charger plus (page 2)")
        ui.click("Charger plus (page 2)")
        reveal("Client 40")
        ui.waitFor("Client 40", substring = true)
        fun top(text: String) = rule.onNode(hasText(text, substring = true)).fetchSemanticsNode().boundsInRoot.top
        rule.onNode(hasContentDescription("Trier")).performClick()
        ui.click("Création")
        // Tri par création, le plus récent d'abord : la première page repart de « Client 40 ».
        rule.waitUntil(10_000) { runCatching { reveal("Client 39"); top("Client 40") < top("Client 39") }.getOrDefault(false) }
    }

    @Test
    fun createsAPublicCustomerFromTheServerSchema() {
        ui.start()
        ui.openFromMore("Clients")
        newCustomer()
        ui.waitFor("Raison sociale *")
        ui.click("Collectivité")
        type("Raison sociale *", "Mairie de Bron")
        ui.click("Enregistrer")
        // This error comes from the server's schema, not the local rules, because the public type
        // requires a SIRET.
        ui.waitFor("Le SIRET est obligatoire pour une collectivité", substring = true)
        revealInSheet("SIRET *")
        type("SIRET *", "216 900 290 00019")
        ui.click("Enregistrer")
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
        // The error shows at the top of the sheet, so the sheet's list is scrolled back to its
        // first item.
        ui.waitFor("SIRET invalide (14 chiffres, clé de contrôle).")
        revealInSheet("SIRET *")
        rule.onAllNodes(hasSetTextAction() and hasText("216 900 290 00019")).onFirst().performTextClearance()
        type("SIRET *", "216 900 290 00018")
        for ((label, text) in listOf("N° TVA intracommunautaire" to "fr 50 216900290", "Code service (Chorus Pro)" to "SERV-URBA",
                "N° d'engagement (Chorus Pro)" to "EJ-2026-15")) {
            revealInSheet(label)
            type(label, text)
        }
        ui.click("Enregistrer")
        waitServer { server.find("customers", "company_name", "Mairie de Bron") != null }
        val bron = server.find("customers", "company_name", "Mairie de Bron")!!
        assertEquals("public", bron["type"])
        // Stored without its spaces.
        assertEquals("21690029000018", bron["siret"])
        // The VAT number is stored uppercase and without spaces.
        assertEquals("FR50216900290", bron["vat_number"])
        assertEquals("EJ-2026-15", bron["public_engagement_number"])
        // La fiche créée s'ouvre, avec son bloc Chorus Pro.
        ui.waitFor("SERV-URBA")
    }

    @Test
    fun opensTheDocumentsAffairesAndTicketsTabs() {
        // Links ticket 1 to this customer, so its tab lists one ticket and the other seeded ticket
        // stays off it.
        server.find("tickets", "id", "1")!!["customer_id"] = 1
        openDurand()
        reveal("Documents (2)")
        ui.waitFor("F-2026-120")
        ui.waitFor("Rénovation façade")
        ui.click("Affaires (2)")
        ui.waitFor("Réfection toiture")
        ui.waitFor("Rénovation mairie")
        ui.click("Tickets (1)")
        ui.waitFor("Imprimante hors service")
        assertTrue(rule.onAllNodes(hasText("Accès VPN")).fetchSemanticsNodes().isEmpty())
        ui.click("Imprimante hors service")
        ui.waitFor("Bourrage papier permanent", substring = true)
    }

    /** Un client dont la facture est payée et le devis accepté : sa fiche, ses documents et la liste des documents disent les statuts en français. */
    @Test
    fun statusesReadInFrenchOnTheCustomerAndItsDocuments() {
        server.find("documents", "number", "F-2026-120")!!.putAll(mapOf("status" to "paid", "payments" to listOf(mapOf("amount" to 1200.0))))
        server.find("documents", "title", "Rénovation façade")!!["status"] = "accepted"
        val app = ui.start(); ui.openFromMore("Clients"); ui.click("Durand Bâtiment", substring = true)
        ui.waitFor("Actif")
        reveal("Documents (2)")
        ui.waitFor("Payé"); ui.waitFor("Accepté")
        // Retour à « Plus » (fiche, puis liste des clients), d'où s'ouvre la liste des documents.
        repeat(2) { app.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        ui.click("Documents")
        ui.waitFor("Travaux toiture", substring = true); ui.waitFor("Payé"); ui.waitFor("Accepté")
        // The raw status keys must not show anywhere, only their French labels.
        for (key in listOf("active", "paid", "accepted")) assertTrue(key, rule.onAllNodes(hasText(key)).fetchSemanticsNodes().isEmpty())
    }

    /** L'onglet Documents d'un client : puces de statut, documents et reste dû, filtre « Payé », facture partiellement réglée. */
    @Test
    fun theDocumentsTabFiltersByStatusAndTellsWhatIsDue() {
        server.find("documents", "number", "F-2026-120")!!.putAll(mapOf("status" to "paid", "payments" to listOf(mapOf("amount" to 1200.0))))
        server.insert("documents", mapOf("number" to "F-2026-121", "type" to "invoice", "direction" to "selling", "status" to "partial", "customer_id" to 1,
            "lines" to listOf(mapOf("quantity" to 1, "unit_price_ht" to 200, "tax_rate" to 20)), "payments" to listOf(mapOf("amount" to 100))))
        openDurand()
        reveal("Documents (3)")
        // Reste dû : la facture partielle seule (240 − 100 €), le devis brouillon ne devant rien.
        ui.waitFor("3 document(s) · reste dû 140,00 €")
        rule.onNode(hasText("F-2026-121") and hasText("Partiel") and hasText("240,00 €")).assertExists()
        ui.click("Payé")
        ui.waitFor("1 document(s) · reste dû 0,00 €")
        reveal("F-2026-120")
        for (gone in listOf("F-2026-121", "Rénovation façade")) assertTrue(gone, rule.onAllNodes(hasText(gone)).fetchSemanticsNodes().isEmpty())
        // Les puces des autres statuts restent offertes.
        for (chip in listOf("Tous", "Partiel", "Brouillon")) rule.onNode(hasText(chip) and hasClickAction()).assertExists()
    }

    @Test
    fun addsEditsAndDeletesAnAddress() {
        openDurand()
        reveal("Ajouter une adresse")
        ui.click("Ajouter une adresse")
        ui.waitFor("Nouvelle adresse")
        type("Adresse", "12 rue Garibaldi")
        type("Code postal", "69003")
        type("Ville", "Lyon")
        ui.click("Enregistrer")
        waitServer { rows("addresses").any { it["address_line1"] == "12 rue Garibaldi" } }
        toTop("ADRESSES")
        // On this row, icon 0 is edit and icon 1 is delete, counted from left to right.
        tap(rowIcons("12 rue Garibaldi, 69003 Lyon")[0])
        ui.waitFor("Modifier l'adresse")
        type("Libellé", "Dépôt")
        ui.click("Enregistrer")
        waitServer { rows("addresses").single { it["address_line1"] == "12 rue Garibaldi" }["custom_label"] == "Dépôt" }
        toTop("ADRESSES")
        ui.waitFor("Dépôt · Itinéraire")
        tap(rowIcons("12 rue Garibaldi, 69003 Lyon")[1])
        ui.click("Confirmer")
        waitServer { rows("addresses").none { it["address_line1"] == "12 rue Garibaldi" } }
    }

    @Test
    fun editsAndDeletesAContactAndANote() {
        openDurand()
        toTop("CONTACTS")
        // hasAnySibling limits the match to the icon on this contact's row.
        tap(placed(hasContentDescription("Modifier") and hasAnySibling(hasText("Jean Durand"))).single())
        ui.waitFor("Modifier le contact")
        rule.onAllNodes(hasSetTextAction() and hasText("Gérant")).onFirst().performTextClearance()
        type("Fonction", "Directeur")
        ui.click("Enregistrer")
        waitServer { rows("contacts").single()["job_title"] == "Directeur" }
        toTop("CONTACTS")
        tap(placed(hasContentDescription("Supprimer") and hasAnySibling(hasText("Jean Durand"))).single())
        ui.waitFor("Supprimer le contact Jean Durand ?")
        ui.click("Confirmer")
        waitServer { rows("contacts").isEmpty() }
        toTop("NOTES")
        ui.click("Accès chantier")
        ui.waitFor("Modifier la note")
        rule.onAllNodes(hasSetTextAction() and hasText("Badge à retirer à l'accueil")).onFirst().performTextClearance()
        type("Note", "Badge au poste de garde")
        ui.click("Enregistrer")
        waitServer { rows("customer_notes").single()["content"] == "Badge au poste de garde" }
        toTop("NOTES")
        tap(placed(hasContentDescription("Supprimer") and hasAnySibling(hasText("Accès chantier"))).single())
        ui.click("Confirmer")
        waitServer { rows("customer_notes").isEmpty() }
    }

    @Test
    fun startsAQuoteFromTheCustomer() {
        @Suppress("UNCHECKED_CAST")
        val camille = server.find("users", "email", "camille@demo.test")!!
        camille["permissions"] = (camille["permissions"] as List<Any?>) + "documents.*"
        openDurand()
        ui.click("Nouveau devis pour ce client")
        ui.waitFor("Nouveau document")
        ui.click("Créer le devis")
        // Four documents means one was added to the three seeded ones.
        waitServer { server.table("documents").size == 4 }
        val quote = server.table("documents").last()
        assertEquals("quote", quote["type"])
        assertEquals("Durand Bâtiment", quote["customer"])
        // Le brouillon créé s'ouvre.
        waitServer { server.log.any { it == "GET /api/v1/mobile/documents/${quote["uuid"]}" } }
    }

    /** Identifiants français vérifiés par le schéma servi : clés SIREN/SIRET (dont la règle La Poste), préfixe SIREN, TVA. */
    @Test
    fun theServerSchemaChecksSirenSiretAndVat() {
        val schema = CustomerFormSchema(fields = listOf(
            CustomerFormField("siren", label = "SIREN", format = "siren"),
            CustomerFormField("siret", label = "SIRET", format = "siret", requiredWhenField = "type", requiredWhenIn = listOf("public")),
            CustomerFormField("vat_number", label = "TVA", format = "vat", formatRules = CustomerFormRulesDto(hint = "FR + clé + SIREN")),
        ))
        // Builds the value map from pairs. Fields absent from the map are left out of the check.
        fun check(vararg v: Pair<String, String>) = schema.validate(mapOf(*v))
        assertEquals("SIREN invalide (9 chiffres, clé de contrôle).", check("siren" to "732 829 321")["siren"])
        // Spaces, dots and lowercase are accepted, so a clean set of values gives no errors.
        assertEquals(emptyMap<String, String>(), check("siren" to "732 829 320", "siret" to "732.829.320.00074", "vat_number" to "fr44 732829320"))
        // A SIRET with a valid key is still refused when it does not start with the given SIREN.
        assertEquals("SIRET : doit commencer par le SIREN.", check("siren" to "732829320", "siret" to "21690029000018")["siret"])
        // Thirteen digits fail the length check.
        assertEquals("SIRET invalide (14 chiffres, clé de contrôle).", check("siret" to "7328293200007")["siret"])
        // SIRET de La Poste : somme des chiffres multiple de 5 au lieu de la clé de Luhn.
        assertNull(check("siret" to "35600000000001")["siret"])
        assertEquals("SIRET invalide (14 chiffres, clé de contrôle).", check("siret" to "35600000000014")["siret"])
        // A value of blanks counts as missing when the type is public.
        assertEquals("SIRET : champ obligatoire.", check("type" to "public", "siret" to " ")["siret"])
        // For a company an empty SIRET is not required.
        assertNull(check("type" to "company", "siret" to "")["siret"])
        assertEquals("TVA invalide. FR + clé + SIREN.", check("vat_number" to "FR45732829320")["vat_number"])
        assertNull(check("vat_number" to "FRAB732829320")["vat_number"])
        // Only a number starting with FR is checked here; a number from another country passes.
        assertNull(check("vat_number" to "DE123456789")["vat_number"])
        assertEquals("TVA invalide. FR + clé + SIREN.", check("vat_number" to "D1234")["vat_number"])
        // Une valeur reprise telle quelle de la fiche n'est pas recontrôlée.
        assertNull(schema.validate(mapOf("siret" to "123"), original = mapOf("siret" to "1 23"))["siret"])
    }

    /** Règles locales de la fiche : nom selon le type ; SIRET, code service et n° d'engagement Chorus pour une collectivité seulement. */
    @Test
    fun theLocalRulesApplyChorusToPublicCustomersOnly() {
        // An individual needs a first or a last name. A name of blanks does not count.
        assertEquals("Le prénom ou le nom est obligatoire.", CustomerFormRules.error("individual", "", "", " ", ""))
        assertNull(CustomerFormRules.error("individual", "", "", "Bernard", ""))
        // For a company the service code and engagement number are not checked at all.
        assertNull(CustomerFormRules.error("company", "Durand", "", "", "", serviceCode = "@@", engagement = "x".repeat(60)))
        assertEquals("Code service : lettres, chiffres, espaces, « _ » et « - » seulement.",
            CustomerFormRules.error("public", "Mairie", "", "", "21690029000018", serviceCode = "SERV@URBA"))
        assertEquals("Code service : 100 caractères maximum.",
            CustomerFormRules.error("public", "Mairie", "", "", "21690029000018", serviceCode = "A".repeat(101)))
        assertEquals("N° d'engagement : 50 caractères maximum.",
            CustomerFormRules.error("public", "Mairie", "", "", "21690029000018", serviceCode = "Urbanisme – voirie", engagement = "E".repeat(51)))
        // An empty service code and a short engagement number pass for a public customer.
        assertNull(CustomerFormRules.error("public", "Mairie", "", "", "21690029000018", serviceCode = "", engagement = "EJ-1"))
    }

    @Test
    fun theCustomersFiguresAreComputedFromItsInvoices() {
        val now = java.time.LocalDate.now()
        // One invoice dated this year (100 HT, 20 paid) and one dated last year (300 HT, nothing
        // paid), both for customer 2.
        for ((date, ht, paid) in listOf(Triple(now, 100, 20), Triple(now.minusYears(1), 300, 0)))
            server.insert("documents", mapOf("type" to "invoice", "direction" to "selling", "status" to "validated", "customer_id" to 2, "date" to date.toString(),
                "lines" to listOf(mapOf("quantity" to 1, "unit_price_ht" to ht, "tax_rate" to 20)), "payments" to listOf(mapOf("amount" to paid))))
        ui.start()
        ui.openFromMore("Clients")
        ui.click("Sophie Bernard", substring = true)
        // Total TTC is 120 + 360 = 480, and the amount due is (120 − 20) + 360 = 460.
        ui.waitFor("480,00 €"); ui.waitFor("460,00 €")
        reveal("Documents (2)")
        reveal("Achats : ")
        ui.waitFor("Achats : 1 facture(s) · 100,00 € HT")
        ui.click("Année dernière")
        ui.waitFor("Achats : 1 facture(s) · 300,00 € HT")
    }

    /** Tirer pour rafraîchir relit la liste au serveur, même quand l'instance sert ses lectures depuis le cache. */
    @Test
    fun pullToRefreshReadsTheListAnewPastTheCache() {
        ui.start()
        // The setting is global, and it is put back to zero in finally so that later tests do not
        // read from the cache.
        ApiReadCache.freshMs = 600_000
        try {
            ui.openFromMore("Clients")
            ui.waitFor("Durand Bâtiment", substring = true)
            durand["company_name"] = "Durand Frères"
            rule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() }
            ui.waitFor("Durand Frères", substring = true)
        } finally {
            ApiReadCache.freshMs = 0
        }
    }
}
