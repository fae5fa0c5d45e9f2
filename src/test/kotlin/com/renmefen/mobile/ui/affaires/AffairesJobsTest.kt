/*
 * UI tests for the Affaires module. Each test starts the app through AppDriver on a fixed screen
 * size and checks results in the rows of StandIn.shared or its request log. Helpers fetch one
 * affaire row by code and cast its nested lists: team, obligations, time entries, schedules,
 * materials, receptions and agenda events. Robolectric cannot drive the system pickers or some
 * dialogs. For pickers, the test answers through the activity shadow with a JPEG written to the
 * cache. For dialogs, it calls AffaireFieldRepository directly with a signed-in session, then
 * checks the screen or the row.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import com.renmefen.mobile.MainActivity
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les travaux du module Affaires, menés depuis le démarrage de l'app contre la doublure (stubs/Affaires.kt). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AffairesJobsTest {
    /**
     * This runs once per test instance, so each test starts from the reset rows, including the api
     * capabilities that one test edits.
     */
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * Matching is by substring, so gone("AFF-001") waits until every title that contains that code
     * has left the screen.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }

    /**
     * AFF-004 is absent from the default list and only shows once archived affaires are included.
     * It must stay as the match for the text search and appear in the Kanban and Planning views
     * too. The facet label carries its count, here 1.
     */
    @Test fun listsAffairesWithSearchFacetsFiltersAndViews() {
        ui.start(); ui.click("Affaires")
        ui.waitFor("AFF-001 · Rénovation mairie")
        ui.waitFor("AFF-003 · Réfection toiture")
        assertTrue(rule.onAllNodes(hasText("AFF-004", true)).fetchSemanticsNodes().isEmpty())
        // Facette serveur : statut « Terminé ».
        ui.click("Terminé 1")
        ui.waitFor("AFF-002 · Extension entrepôt"); gone("AFF-001")
        ui.click("Tous")
        ui.click("Dont je suis responsable")
        gone("AFF-003"); ui.waitFor("AFF-001 · Rénovation mairie")
        ui.click("Classées incluses")
        ui.waitFor("AFF-004 · Ancien dépôt")
        ui.field("Rechercher une affaire (code, nom, ville)…").performTextInput("dépôt")
        gone("AFF-001"); ui.waitFor("AFF-004 · Ancien dépôt")
        ui.click("Kanban"); ui.waitFor("Ancien dépôt", substring = true)
        ui.click("Planning"); ui.waitFor("Ancien dépôt", substring = true)
    }

    /**
     * The number of clickable matches is taken before typing and must grow, so the click lands on
     * a fresh suggestion. The created row must hold customer_id 1 and budget 42000, the budget
     * compared as a Double through Number.
     */
    @Test fun createsAnAffaireFromTheServedForm() {
        ui.start(); ui.click("Affaires")
        rule.onNodeWithContentDescription("Nouvelle affaire").performClick()
        ui.field("Nom de l'affaire *").performTextInput("Extension école")
        ui.field("Budget (€ HT)").performTextInput("42000")
        // La carte de la liste, sous la feuille, porte le même libellé : la suggestion est la dernière.
        val hit = hasText("Durand Bâtiment · Lyon") and hasClickAction()
        val before = rule.onAllNodes(hit).fetchSemanticsNodes().size
        ui.field("Client").performTextInput("Durand")
        rule.waitUntil(15_000) { rule.onAllNodes(hit).fetchSemanticsNodes().size > before }
        rule.onAllNodes(hit).onLast().performClick()
        ui.click("Créer")
        rule.waitUntil(15_000) { server.find("affaires", "name", "Extension école") != null }
        val created = server.find("affaires", "name", "Extension école")!!
        assertEquals(1L, created["customer_id"]); assertEquals(42000.0, (created["budget"] as Number).toDouble(), 0.0)
        ui.waitFor("AFF-5") // la fiche créée s'ouvre
    }

    /**
     * Scrolls the first scrollable list back to index 0, for targets that sit above the current
     * position.
     */
    private fun top() = rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)

    /**
     * Returns the server row for a code; the !! fails at once if the code is missing, so checks
     * after a delete call server.find directly.
     */
    private fun affaire(code: String) = server.find("affaires", "code", code)!!

    /**
     * Returns the ActivityScenario from start so that picker answers can reach the activity.
     */
    private fun openAffaire(title: String) = ui.start().also { ui.click("Affaires"); ui.click(title) }

    /** Le sélecteur de photos du système ne s'ouvre pas sous Robolectric : on lui répond par une image du cache. */
    private fun pickPhoto(app: ActivityScenario<MainActivity>, name: String) {
        // The tap on Galerie must come first because answerPicker replies to the activity that
        // this tap started for a result. Waiting for the name confirms that the app took the file.
        ui.click("Galerie"); answerPicker(app, name)
        ui.waitFor(name)
    }

    private fun answerPicker(app: ActivityScenario<MainActivity>, name: String) {
        // Writes an 8×8 ARGB bitmap as a JPEG at quality 80 into the cache directory, so the app
        // receives a decodable image under the chosen name.
        val file = java.io.File(ui.app.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        // peekNextStartedActivityForResult reads the intent the app launched, and receiveResult
        // answers it with RESULT_OK and the file URI as data. If no activity was started for a
        // result, the peek returns null and this line throws.
        app.onActivity { a -> shadowOf(a).run { receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) } }
    }

    /**
     * Returns null when the row has no photo entry or the entry is not a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun photoName(row: Map<String, Any?>) = (row["photo"] as? Map<String, Any?>)?.get("name")

    /** Sans schéma annoncé, le formulaire de repli part tel quel ; le refus du serveur s'affiche sous le champ. */
    @Test fun withoutAServedFormTheServersRefusalIsShown() {
        // The first api row lists the announced capabilities, and forms.schema.affaire is removed
        // from it. No request may end in /forms/affaire, and after the refused create the table
        // must still hold 4 rows.
        val api = server.table("api").first()
        api["capabilities"] = (api["capabilities"] as List<*>) - "forms.schema.affaire"
        ui.start(); ui.click("Affaires")
        rule.onNodeWithContentDescription("Nouvelle affaire").performClick()
        ui.field("Budget (€ HT)").performTextInput("1000")
        clickLast("Créer")
        ui.waitFor("Le nom est obligatoire.")
        assertTrue(server.log.none { it.endsWith("/forms/affaire") })
        assertEquals(4, server.table("affaires").size)
    }

    /**
     * Takes the last clickable match for labels that also appear in the list under a sheet or
     * dialog. The scroll is attempted and any failure is ignored, since a node outside a
     * scrollable container cannot be scrolled to.
     */
    private fun clickLast(text: String) {
        ui.waitFor(text)
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Waits for the code so the page is loaded before the Actions menu is opened; Modifier goes
     * through clickLast for the same duplicate-label reason.
     */
    private fun editAffaire(title: String) {
        openAffaire(title); ui.waitFor("AFF-001")
        rule.onNodeWithContentDescription("Actions").performClick(); clickLast("Modifier")
    }

    /**
     * Each field is cleared first because performTextInput appends to the current text; the city
     * is read from the nested site map of the row.
     */
    @Test fun editsAnAffaireFromItsPage() {
        editAffaire("AFF-001 · Rénovation mairie")
        ui.field("Nom de l'affaire *").performTextClearance()
        ui.field("Nom de l'affaire *").performTextInput("Rénovation mairie annexe")
        ui.field("Ville du chantier").performTextClearance(); ui.field("Ville du chantier").performTextInput("Caluire")
        clickLast("Enregistrer")
        // La doublure range le chantier juste après les autres champs : on attend les deux.
        rule.waitUntil(15_000) { affaire("AFF-001")["name"] == "Rénovation mairie annexe" && (affaire("AFF-001")["site"] as Map<*, *>)["city"] == "Caluire" }
        ui.waitFor("Affaire mise à jour.")
    }

    /** Le formulaire refuse une fin avant le début, puis un nom vide (schéma servi) : rien ne part. */
    @Test fun theAffaireFormRefusesAnEndBeforeTheStartAndAMissingName() {
        // The name stays empty through both saves. The date message is awaited first; after a
        // later end date is entered, the name message is awaited, and the stored name keeps its
        // value.
        editAffaire("AFF-001 · Rénovation mairie")
        ui.field("Nom de l'affaire *").performTextClearance()
        ui.field("Fin prévue").performTextClearance(); ui.field("Fin prévue").performTextInput("2026-01-31")
        clickLast("Enregistrer")
        ui.waitFor("Fin prévue : doit suivre « Début ».")
        ui.field("Fin prévue").performTextClearance(); ui.field("Fin prévue").performTextInput("2027-03-31")
        clickLast("Enregistrer")
        ui.waitFor("Nom de l'affaire : champ obligatoire.")
        assertTrue(server.log.none { it.startsWith("PATCH") })
        assertEquals("Rénovation mairie", affaire("AFF-001")["name"])
    }

    /**
     * Status moves to termine after a confirmation, then top() brings back the progress chip at 40
     * %. The slider is found by its range info: 40 on 0..100 with 19 steps, so 21 positions 5
     * apart. SetProgress moves it to 60, which is stored as 60L. After the delete, the row is
     * checked with server.find because affaire() would throw.
     */
    @Test fun opensAnAffaireChangesStatusProgressArchivesAndDeletes() {
        openAffaire("AFF-001 · Rénovation mairie")
        ui.click("En cours"); ui.click("Terminé"); ui.click("Confirmer")
        rule.waitUntil(15_000) { affaire("AFF-001")["status"] == "termine" }
        top(); ui.click("40 %")
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(40f, 0f..100f, 19)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        ui.click("Enregistrer")
        rule.waitUntil(15_000) { affaire("AFF-001")["progress"] == 60L }
        rule.onNodeWithContentDescription("Actions").performClick(); ui.click("Classer"); ui.click("Confirmer")
        rule.waitUntil(15_000) { affaire("AFF-001")["archived_at"] != null }
        top(); ui.waitFor("Affaire classée le", substring = true)
        rule.onNodeWithContentDescription("Actions").performClick(); ui.click("Supprimer")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { server.find("affaires", "code", "AFF-001") == null }
    }

    /** Fait défiler la fiche jusqu'à [text] (la liste ne compose que ce qui est visible), puis l'attend. */
    private fun seen(text: String, substring: Boolean = false) {
        // The title is awaited first so the scrollable list exists, because performScrollToNode
        // throws when no node in the list matches.
        ui.waitFor("Rénovation mairie")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring))
        ui.waitFor(text, substring)
    }

    @Test fun opensTheAffaireDiscussion() {
        // Starting the discussion must create one conversation linked to the affaire's uuid. The
        // test then waits for the app to GET that conversation, which shows it was opened.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Démarrer la discussion")
        val uuid = affaire("AFF-001")["uuid"]
        rule.waitUntil(15_000) { server.table("conversations").any { (it["linked"] as? Map<*, *>)?.get("uuid") == uuid } }
        val conv = server.table("conversations").single { (it["linked"] as? Map<*, *>)?.get("uuid") == uuid }["uuid"]
        rule.waitUntil(15_000) { server.log.any { it.startsWith("GET /api/v1/mobile/messaging/conversations/$conv") } }
    }

    @Test fun theDossierShowsBudgetReferenceAndTheOriginTender() {
        // The tender link must request the tender whose uuid is stored on the affaire row under
        // appel_offre_uuid.
        openAffaire("AFF-001 · Rénovation mairie")
        seen("MAIRIE-2026"); ui.waitFor("Référence"); ui.waitFor("Budget")
        ui.waitFor("Rénovation école Jaurès", substring = true)
        ui.click("Appel d'offres d'origine · voir"); ui.waitFor("Modifier l'en-tête")
        assertTrue(server.log.any { it.endsWith("/appels-offres/${affaire("AFF-001")["appel_offre_uuid"]}") })
    }

    @Test fun theTendersButtonOpensTheTendersList() {
        // The tenders list opens from the Affaires screen and must report 2 items shown.
        ui.start(); ui.click("Affaires")
        rule.onNodeWithContentDescription("Appels d'offres").performClick()
        ui.waitFor("2 affiché(s)")
    }

    /** L'entrée du dossier d'AO n'apparaît qu'avec des pièces ou des obligations : l'affaire en reçoit une. */
    @Test fun theTenderFileOpensFromTheAffaire() {
        // The row is edited before openAffaire, so the first load already sees the obligation.
        affaire("AFF-001")["obligations"] = mutableListOf<Any?>(mutableMapOf<String, Any?>("id" to 1L, "label" to "Attestation URSSAF"))
        openAffaire("AFF-001 · Rénovation mairie"); seen("Dossier d'appel d'offres")
        ui.click("Dossier d'appel d'offres")
        ui.waitFor("2026-EJ-04")
    }

    @Test fun naturesFollowTheChiffrageSheet() {
        // The nature amounts are matched as substrings, since each sits inside longer formatted
        // text.
        openAffaire("AFF-001 · Rénovation mairie")
        seen("Par nature")
        seen("Main-d'œuvre"); ui.waitFor("820,80", substring = true)
        ui.waitFor("Fournitures"); ui.waitFor("800,00", substring = true)
    }

    /** Deux photos du chantier prises dans la galerie : la fiche les compte, la GED de l'affaire les liste. */
    @Test fun sitePhotosAreUploadedAndListedInTheAffaireGed() {
        // For each photo the picker is answered, and the running count (1, then 2 fichier(s)) is
        // awaited before the next one. The number of chantier.jpg nodes already on the page is
        // taken before opening the GED, which must then show exactly two more.
        val app = openAffaire("AFF-001 · Rénovation mairie")
        for (n in 1..2) {
            seen("Ajouter une photo"); ui.click("Ajouter une photo")
            ui.click("Choisir dans la galerie"); answerPicker(app, "photo$n.jpg"); seen("$n fichier(s)")
        }
        seen("Ouvrir la GED de l'affaire")
        val shown = rule.onAllNodes(hasText("chantier.jpg")).fetchSemanticsNodes().size
        ui.click("Ouvrir la GED de l'affaire")
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("chantier.jpg")).fetchSemanticsNodes().size == shown + 2 }
    }

    @Test fun aNewQuoteIsCreatedFromTheAffaire() {
        // Waiting for two quote rows means one existed before. The new row is taken as the last
        // document, and an exact GET of its uuid shows the app opened it.
        openAffaire("AFF-001 · Rénovation mairie"); seen("Nouveau devis pour cette affaire")
        ui.click("Nouveau devis pour cette affaire")
        // La fiche, sous la feuille, montre peut-être aussi le client : on attend une suggestion de plus.
        val hit = hasText("Durand Bâtiment") and hasClickAction()
        val before = rule.onAllNodes(hit).fetchSemanticsNodes().size
        ui.field("Rechercher un client…").performTextInput("Durand")
        rule.waitUntil(15_000) { rule.onAllNodes(hit).fetchSemanticsNodes().size > before }
        rule.onAllNodes(hit).onLast().performClick()
        ui.click("Créer le devis")
        rule.waitUntil(15_000) { server.table("documents").count { it["type"] == "quote" } == 2 }
        val created = server.table("documents").last()
        rule.waitUntil(15_000) { server.log.any { it == "GET /api/v1/mobile/documents/${created["uuid"]}" } }
    }

    @Test fun aDocumentIsLinkedToTheAffaireAndDetached() {
        // The search needs two characters. Picking the invoice links it, and the link is polled on
        // the invoice row map fetched once above. Detaching is confirmed through the last Détacher
        // and must set affaire_uuid back to null.
        openAffaire("AFF-001 · Rénovation mairie"); seen("Rattacher un document existant")
        ui.click("Rattacher un document existant")
        ui.field("N° ou client (2 caractères min.)").performTextInput("F-2026")
        ui.click("Facture F-2026-120")
        val invoice = server.find("documents", "number", "F-2026-120")!!
        rule.waitUntil(15_000) { invoice["affaire_uuid"] == affaire("AFF-001")["uuid"] }
        seen("Devis et factures")
        // Action du bouton lui-même : près du bas de l'écran, le bouton de Jules peut le couvrir.
        rule.onNode(hasClickAction() and androidx.compose.ui.test.hasParent(hasText("Facture F-2026-120", true))).performSemanticsAction(SemanticsActions.OnClick)
        clickLast("Détacher")
        rule.waitUntil(15_000) { invoice["affaire_uuid"] == null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun obligations() = affaire("AFF-001")["obligations"] as List<Map<String, Any?>>

    @Test fun obligationsAreAddedDoneAndDeleted() {
        // The first clickable Ajouter adds the obligation and tapping its label marks it done.
        // After the delete the list must be empty, so the row must hold only this obligation.
        openAffaire("AFF-001 · Rénovation mairie"); seen("Nouvelle obligation")
        ui.field("Nouvelle obligation").performTextInput("PPSPS signé")
        // « Ajouter » et « Supprimer », au bout de leur ligne, peuvent être sous le bouton de Jules : leur action est appelée.
        rule.onAllNodes(hasText("Ajouter") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(15_000) { obligations().any { it["label"] == "PPSPS signé" } }
        ui.click("PPSPS signé")
        rule.waitUntil(15_000) { obligations().single()["is_done"] == true }
        rule.onNodeWithContentDescription("Supprimer").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(15_000) { obligations().isEmpty() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun team(code: String) = affaire(code)["team"] as List<Map<String, Any?>>

    @Test fun managesTheTeamAddChangeRoleRemove() {
        // The user search uses three letters, past the two-letter minimum, and the member is added
        // as ouvrier. The clickable node beside the member's name opens the row menu twice: once
        // to switch the role to chef_chantier, once to remove the member after confirming Enlever.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Gérer l'équipe")
        ui.waitFor("Aucun membre affecté.")
        rule.onNodeWithContentDescription("Ajouter un membre").performClick()
        ui.click("Ouvrier")
        ui.field("Rechercher un utilisateur (2 lettres min.)…").performTextInput("Cam")
        ui.click("Camille Martin", substring = true)
        rule.waitUntil(15_000) { team("AFF-001").singleOrNull()?.get("role") == "ouvrier" }
        ui.waitFor("· camille@demo.test", substring = true)
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Camille Martin"))).performClick()
        ui.click("Chef de chantier")
        rule.waitUntil(15_000) { team("AFF-001").single()["role"] == "chef_chantier" }
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Camille Martin"))).performClick()
        ui.click("Enlever de l'affaire"); ui.click("Enlever")
        rule.waitUntil(15_000) { team("AFF-001").isEmpty() }
        ui.waitFor("Aucun membre affecté.")
    }

    @Suppress("UNCHECKED_CAST")
    private fun entry(id: Long) = (affaire("AFF-001")["time_entries"] as List<Map<String, Any?>>).first { it["id"] == id }

    private fun clickNth(text: String, n: Int) = rule.onAllNodes(hasText(text) and hasClickAction())[n].performClick()

    @Test fun reviewsTeamTimeEntriesEditSubmitAndBulkApprove() {
        // The second Modifier is expected to edit entry 2, which is set to 5 hours and then
        // submitted. Both entries are approved together through the bulk action, whose label
        // carries the count 2.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Heures de l'équipe à approuver")
        ui.waitFor("Hugo Bernard")
        ui.click("Toutes"); ui.waitFor("Soumettre")
        clickNth("Modifier", 1)
        ui.field("Heures").performTextClearance(); ui.field("Heures").performTextInput("5")
        ui.click("Enregistrer")
        rule.waitUntil(15_000) { (entry(2)["hours"] as Number).toDouble() == 5.0 }
        ui.click("Soumettre")
        rule.waitUntil(15_000) { entry(2)["status"] == "submitted" }
        ui.click("Tout approuver (2)")
        rule.onAllNodes(hasText("Approuver") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { entry(1)["status"] == "approved" && entry(2)["status"] == "approved" }
    }

    /** Le refus passe par une boîte de dialogue à champ de saisie, qui ne devient jamais inactive sous Robolectric :
     *  il est mené par le dépôt de l'app ; une saisie refusée se renvoie, une saisie validée ne se refuse plus. */
    @Test fun rejectedTimeEntryKeepsItsNoteAndCanBeResubmittedButAnApprovedOneCannotBeRejected() {
        // signIn provides the session directly. A rejected entry must allow submit but not
        // approve. After submit and approve, a new rejection throws with the server message and
        // the status stays approved.
        val repo = AffaireFieldRepository(ui.signIn())
        val uuid = affaire("AFF-001")["uuid"] as String
        runBlocking { repo.rejectTime(uuid, 1, "Photos manquantes") }
        assertEquals("rejected", entry(1)["status"]); assertEquals("Photos manquantes", entry(1)["rejection_note"])
        val rejected = runBlocking { repo.timeEntries(uuid, "rejected") }.items!!.single()
        assertTrue(rejected.submitAllowed && !rejected.approveAllowed)
        runBlocking { repo.submitTime(uuid, 1); repo.approveTime(uuid, 1) }
        val e = runCatching { runBlocking { repo.rejectTime(uuid, 1, "Trop tard") } }.exceptionOrNull()
        assertEquals("Action impossible sur cette saisie.", e?.message)
        assertEquals("approved", entry(1)["status"])
    }

    @Suppress("UNCHECKED_CAST")
    private fun schedules() = affaire("AFF-001")["payment_schedules"] as List<Map<String, Any?>>

    /** Les rechargements (échéancier, facturation) arrivent hors de la synchro Compose et peuvent déplacer la ligne
     *  sous le doigt : on retape tant que la confirmation n'est pas ouverte. */
    private fun markPaid() {
        // The click is tried only while no Confirmer node exists, so an open confirmation is never
        // tapped through. runCatching absorbs passes where no Marquer payée button matches.
        rule.waitUntil(15_000) {
            if (rule.onAllNodes(hasText("Confirmer")).fetchSemanticsNodes().isEmpty())
                runCatching { rule.onAllNodes(hasText("Marquer payée") and hasClickAction()).onFirst().performClick() }
            rule.onAllNodes(hasText("Confirmer")).fetchSemanticsNodes().isNotEmpty()
        }
        ui.click("Confirmer")
    }

    @Test fun anUninvoicedScheduleIsMarkedPaid() {
        // Paying without an invoice leaves the schedule's invoice null and removes the Facturer
        // action.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Échéancier et avenants")
        ui.waitFor("Acompte 30 %"); markPaid()
        rule.waitUntil(15_000) { schedules()[0]["status"] == "paid" && schedules()[0]["invoice"] == null }
        ui.waitFor("Payée"); gone("Facturer")
    }

    @Test fun financeInvoicesMarksPaidAddsAndDeletesSchedules() {
        // The first schedule is invoiced through the last Facturer, which shows a new invoice
        // number, and is then paid. A schedule of 40 % and 34000 HT is added through the first +
        // button and removed through the confirmed Supprimer.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Échéancier et avenants")
        ui.waitFor("Acompte 30 %")
        ui.click("Facturer"); rule.onAllNodes(hasText("Facturer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { schedules()[0]["status"] == "invoiced" }
        ui.waitFor("Facture F-2026-", substring = true); markPaid()
        rule.waitUntil(15_000) { schedules()[0]["status"] == "paid" }
        clickNth("+", 0)
        ui.field("Libellé *").performTextInput("Situation 1")
        ui.field("Pourcentage *").performTextInput("40")
        ui.field("Montant HT *").performTextInput("34000")
        ui.click("Ajouter l'échéance")
        rule.waitUntil(15_000) { schedules().any { it["label"] == "Situation 1" && (it["amount_ht"] as Number).toDouble() == 34000.0 } }
        ui.click("Supprimer"); rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { schedules().none { it["label"] == "Situation 1" } }
    }

    @Test fun profitabilityPortfolioSearchesAndOpensOneAffaire() {
        // Searching mairie hides AFF-003; opening AFF-001 from the portfolio must request its
        // profitability endpoint.
        ui.start(); ui.click("Affaires")
        rule.onNodeWithContentDescription("Rentabilité").performClick()
        ui.waitFor("AFF-001 · Rénovation mairie"); ui.waitFor("AFF-003 · Réfection toiture")
        ui.field("Rechercher une affaire (code, nom)…").performTextInput("mairie")
        gone("AFF-003")
        ui.click("AFF-001 · Rénovation mairie")
        ui.waitFor("AFF-001")
        assertTrue(server.log.any { it.endsWith("/affaires/${affaire("AFF-001")["uuid"]}/profitability") })
    }

    @Test fun archivedAffairesAreListedAndRestored() {
        // Restoring through the last Restaurer clears archived_at on AFF-004, and the name is then
        // awaited again on screen.
        ui.start(); ui.click("Affaires"); ui.click("Archives")
        ui.waitFor("Ancien dépôt", substring = true)
        ui.click("Restaurer"); rule.onAllNodes(hasText("Restaurer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { affaire("AFF-004")["archived_at"] == null }
        ui.waitFor("Ancien dépôt")
    }

    /**
     * Returns null once the id is gone, so the delete check can wait for null instead of throwing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun material(id: Long) = (affaire("AFF-001")["materials"] as List<Map<String, Any?>>).firstOrNull { it["id"] == id }

    @Test fun siteMaterialsAreValidatedRejectedAndDeleted() {
        // The first Valider opens a sheet where the sale price is set to 14, and the last Valider
        // confirms it. Refuser is expected to hit material 2, and the first Supprimer then removes
        // material 1.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Matériel et dépenses")
        ui.waitFor("Sacs de ciment"); ui.waitFor("Location nacelle")
        clickNth("Valider", 0)
        ui.field("Prix de vente HT").performTextClearance(); ui.field("Prix de vente HT").performTextInput("14")
        rule.onAllNodes(hasText("Valider") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { material(1)?.get("status") == "validated" && (material(1)!!["sell_price"] as Number).toDouble() == 14.0 }
        ui.click("Refuser"); rule.onAllNodes(hasText("Refuser") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { material(2)?.get("status") == "rejected" }
        clickNth("Supprimer", 0); rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { material(1) == null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun receptions() = affaire("AFF-001")["receptions"] as List<Map<String, Any?>>

    @Suppress("UNCHECKED_CAST")
    private fun reserves(i: Int) = receptions()[i]["reserves"] as List<Map<String, Any?>>

    @Test fun receptionReservesAreAddedReopenedAndThePvSigned() {
        // Reopening the second reserve of the first reception sets is_lifted to false. The new
        // reserve must arrive unlifted with its label and photo name, and signing sets the
        // reception status to signed.
        val app = openAffaire("AFF-001 · Rénovation mairie"); ui.click("Réceptions et réserves")
        ui.waitFor("Fissure enduit hall")
        ui.click("Rouvrir")
        rule.waitUntil(15_000) { reserves(0)[1]["is_lifted"] == false }
        ui.click("Ajouter une r\u00e9serve")
        ui.field("Réserve *").performTextInput("Peinture écaillée")
        pickPhoto(app, "peinture.jpg")
        ui.click("Ajouter la réserve")
        rule.waitUntil(15_000) { reserves(0).any { it["label"] == "Peinture écaillée" && it["is_lifted"] == false && photoName(it) == "peinture.jpg" } }
        ui.click("Signer le PV"); ui.click("Signer")
        rule.waitUntil(15_000) { receptions()[0]["status"] == "signed" }
    }

    /** Le sélecteur de date du nouveau PV et la boîte de levée (à champ de saisie) ne se pilotent pas sous Robolectric :
     *  création d'un PV et levée d'une réserve par le dépôt de l'app ; une réserve inconnue est refusée. */
    @Test fun aReceptionIsCreatedAndAReserveLiftedWithItsNote() {
        // The final type must come back labelled Réception définitive. Lifting reserve 1 of
        // reception 1 leaves 0 open reserves and stores the note on that reserve row. Reserve 99
        // must raise ApiException.
        val repo = AffaireFieldRepository(ui.signIn())
        val uuid = affaire("AFF-001")["uuid"] as String
        val created = runBlocking { repo.addReception(uuid, "final", "2026-12-20", "M. Durand", null) }.reception!!
        assertEquals("Réception définitive", created.typeLabel)
        val lifted = runBlocking { repo.liftReserve(uuid, 1, 1, true, "Enduit repris") }.reception!!
        assertEquals(0, lifted.openReserves)
        assertEquals("Enduit repris", reserves(0)[0]["lift_note"])
        val e = runCatching { runBlocking { repo.liftReserve(uuid, 1, 99, true, null) } }.exceptionOrNull()
        assertTrue(e is com.renmefen.mobile.data.ApiException)
    }

    @Suppress("UNCHECKED_CAST")
    private fun events() = affaire("AFF-001")["agenda_events"] as List<Map<String, Any?>>

    @Test fun appointmentsAreListedByDayCreatedAndDeleted() {
        // The seeded meeting appears under its day header. The new one must be stored with its
        // title and location, and the seeded one is deleted from its detail through the last
        // Supprimer.
        openAffaire("AFF-001 · Rénovation mairie"); ui.click("Rendez-vous de l'affaire")
        ui.waitFor("17/12/2026"); ui.waitFor("Réunion de chantier")
        rule.onNodeWithContentDescription("Nouveau rendez-vous").performClick()
        ui.field("Objet *").performTextInput("Visite du bureau de contrôle")
        ui.field("Lieu").performTextInput("Mairie")
        ui.click("Planifier")
        rule.waitUntil(15_000) { events().any { it["title"] == "Visite du bureau de contrôle" && it["location"] == "Mairie" } }
        ui.waitFor("Visite du bureau de contrôle")
        ui.click("Réunion de chantier"); ui.click("Supprimer le rendez-vous")
        rule.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        rule.waitUntil(15_000) { events().none { it["title"] == "Réunion de chantier" } }
    }

    /** La fiche propose 08:00 → maintenant : avant 08:01, cette plage franchit minuit et l'app la refuse. */
    @Test fun arrivalAndDepartureAreRecordedOnSite() {
        // The list is scrolled to the button first because it composes only what is visible. From
        // 08:01 on, saving must create exactly one presence with an arrived_at value.
        openAffaire("AFF-001 · Rénovation mairie"); ui.waitFor("AFF-001")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Pointer arrivée / départ"))
        ui.click("Pointer arrivée / départ")
        if (java.time.LocalTime.now().isBefore(java.time.LocalTime.of(8, 1))) {
            ui.waitFor("La plage ne peut pas franchir minuit", substring = true)
            return
        }
        ui.click("Enregistrer la présence")
        @Suppress("UNCHECKED_CAST")
        rule.waitUntil(15_000) { (affaire("AFF-001")["presences"] as? List<Map<String, Any?>>)?.singleOrNull()?.get("arrived_at") != null }
    }

    /** Avec une photo, la fiche part en multipart : les champs arrivent en texte. */
    @Test fun aSiteMaterialIsAddedFromItsSheet() {
        // The last clickable Location is the category choice in the sheet, expected on the row as
        // category_id "2". Quantity and unit are compared as the strings "3" and "t".
        val app = openAffaire("AFF-001 · Rénovation mairie"); ui.click("Matériel et dépenses")
        ui.waitFor("Sacs de ciment"); ui.click("Ajouter")
        ui.field("Libellé *").performTextInput("Gravier")
        ui.field("Quantité").performTextInput("3")
        ui.field("Unité").performTextInput("t")
        rule.onAllNodes(hasText("Location") and hasClickAction()).onLast().performClick()
        pickPhoto(app, "gravier.jpg")
        ui.click("Ajouter le matériel")
        rule.waitUntil(15_000) { material(3)?.let { it["label"] == "Gravier" && it["quantity"] == "3" && it["unit"] == "t" && it["category_id"] == "2" && photoName(it) == "gravier.jpg" } == true }
        ui.waitFor("Gravier")
    }

    /** Le sélecteur de photo ne s'ouvre pas sous Robolectric : la ligne avec photo part du dépôt de l'app (multipart). */
    @Test fun aMaterialSentWithItsPhotoKeepsItsFieldsAndTotalsCountValidatedLines() {
        // Gravier is sent with category 1 and a three-byte JPEG part named photo. Material 1 is
        // validated with no overrides and material 2 rejected, so only validated lines count
        // toward the margin. The Matériaux group must list the seeded item before the new one.
        openAffaire("AFF-001 · Rénovation mairie")
        val repo = AffaireFieldRepository(ui.app.authRepository.session!!)
        val uuid = affaire("AFF-001")["uuid"] as String
        runBlocking {
            repo.addMaterial(uuid, mapOf("label" to "Gravier", "quantity" to 3.0, "unit" to "t", "category_id" to 1L),
                com.renmefen.mobile.data.UploadFile("photo", "gravier.jpg", byteArrayOf(1, 2, 3), "image/jpeg"))
            repo.validateMaterial(uuid, 1, null, null, null); repo.rejectMaterial(uuid, 2)
        }
        ui.click("Matériel et dépenses")
        ui.waitFor("Gravier"); ui.waitFor("3.0 t", substring = true)
        ui.waitFor("40,00 €") // marge : 10 × (12 − 8), la ligne refusée n'est pas comptée
        assertEquals(listOf("Sacs de ciment", "Gravier"), runBlocking { repo.materials(uuid) }.unassigned!!.single { it.name == "Matériaux" }.items!!.map { it.label })
    }

    /** Le sélecteur de fichier ne s'ouvre pas sous Robolectric : la pièce est jointe par le dépôt de l'app, puis détachée depuis la fiche. */
    @Test fun anAppointmentAttachmentIsAddedAndDetached() {
        // The attachment is sent to event 1 under the part name file, and the returned list must
        // hold only plan.pdf. Detaching is confirmed in a dialog, then the first event's
        // attachment list must be empty.
        openAffaire("AFF-001 · Rénovation mairie")
        val repo = AffaireFieldRepository(ui.app.authRepository.session!!)
        val added = runBlocking { repo.addEventAttachment(affaire("AFF-001")["uuid"] as String, 1,
            com.renmefen.mobile.data.UploadFile("file", "plan.pdf", "%PDF".toByteArray(), "application/pdf")) }
        assertEquals("plan.pdf", added.single().name)
        ui.click("Rendez-vous de l'affaire"); ui.click("Réunion de chantier")
        ui.waitFor("plan.pdf"); rule.onNodeWithContentDescription("Détacher").performClick(); ui.click("Détacher")
        rule.waitUntil(15_000) { (events()[0]["attachments"] as List<*>).isEmpty() }
        ui.waitFor("Aucune pièce jointe.")
    }
}
