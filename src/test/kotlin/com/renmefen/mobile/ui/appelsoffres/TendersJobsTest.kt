/*
 * Tests the tenders module through the app: list tabs, filters and sort, creation and header
 * edits, status changes, the team, AI analysis of a tender folder, CSV export, obligations and
 * linked records. `start` grants the user the permission that shows the module, opens the list and
 * scrolls the AO-1 tender into view, and `openJaures` goes on from there to that tender's page.
 * `jaures` looks the AO-1 row up again on every read, so assertions and polls see the server's
 * latest state. Two tests call the app's repositories directly, for the steps that need the system
 * file picker.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import androidx.compose.ui.test.performTextClearance
import androidx.core.content.FileProvider
import com.renmefen.mobile.data.UploadFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TendersJobsTest {
    /**
     * Reset at construction, so each test method starts from the two seeded tenders that several
     * assertions count on.
     */
    private val server = StandIn.shared.also { it.reset() }

    /**
     * With JUnit rule ordering, order 1 is the outer rule; the failure dump at order 2 runs inside
     * it, while the compose content still exists.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure



    /**
     * A getter, not a stored value, so each use looks the row up again; the `!!` fails the test if
     * AO-1 is missing.
     */
    private val jaures get() = server.find("appels_offres", "code", "AO-1")!!

    /**
     * Polls the server's data for up to 10 s.
     */
    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    private fun type(label: String, text: String) {
        ui.waitFor(label)
        // Advancing the test clock and idling before and after typing lets any work that the
        // screen schedules on that clock run, so the next step sees the field ready and the result
        // of the text.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    /** Camille voit les affaires, donc le module Appels d'offres. */
    private fun start() {
        // Setting only `affaires.view` on the signed-in user is enough to show the tenders module.
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("affaires.view")
        ui.start()
        ui.openFromMore("Appels d'offres")
        // The "affiché(s)" counter appears once the list has loaded.
        ui.waitFor("affiché(s)", substring = true)
        reveal("AO-1 · Rénovation école Jaurès", substring = true)
        ui.waitFor("AO-1 · Rénovation école Jaurès", substring = true)
    }

    private fun reveal(text: String, substring: Boolean = false) {
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        // Tries every scrollable container and ignores those that cannot reach the text;
        // `substring` is passed through to the text matcher.
        lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text, substring)) } }
    }

    private fun openJaures() {
        start()
        ui.click("AO-1 · Rénovation école Jaurès", substring = true)
        ui.waitFor("Modifier l'en-tête")
    }

    @Test
    fun listsTendersByStatusTabMineAndSearch() {
        start()
        // Worked counts: the « Soumis » tab holds only AO-2, « Tous » holds both seeded tenders, «
        // Mes AO » keeps AO-1 alone, and searching "gymnase" within it matches nothing, hence 0.
        ui.click("Soumis (1)")
        ui.waitFor("1 affiché(s)")
        ui.waitFor("AO-2 · Extension gymnase", substring = true)
        assertTrue(rule.onAllNodes(hasText("AO-1 · Rénovation école Jaurès", substring = true)).fetchSemanticsNodes().isEmpty())
        ui.click("Tous (2)")
        ui.waitFor("2 affiché(s)")
        ui.click("Mes AO")
        ui.waitFor("1 affiché(s)")
        ui.waitFor("AO-1 · Rénovation école Jaurès", substring = true)
        type("Code, objet, client, référence AO…", "gymnase")
        ui.waitFor("0 affiché(s)")
    }

    /**
     * The top edge of the first node matching the text; a smaller value means higher on screen.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun showsArchivedTendersAndSortsByCode() {
        // An archived tender is hidden from the default list, so the count goes from 2 to 3 only
        // after « Archivés » is chosen.
        server.insert("appels_offres", mapOf("code" to "AO-3", "name" to "Ancien collège", "status" to "draft", "archived" to true,
            "date_remise" to "2026-10-01", "manager_id" to 1L))
        start()
        ui.waitFor("2 affiché(s)")
        ui.click("Archivés")
        ui.waitFor("3 affiché(s)")
        // Par défaut, l'échéance la plus proche d'abord : le gymnase (20/12) avant Jaurès (15/01).
        assertTrue(top("AO-2 · Extension gymnase") < top("AO-1 · Rénovation école Jaurès"))
        rule.onNode(hasContentDescription("Trier")).performClick()
        ui.click("Code")
        // The list re-sorts asynchronously, so the order is polled rather than asserted once.
        rule.waitUntil(10_000) { top("AO-1 · Rénovation école Jaurès") < top("AO-2 · Extension gymnase") }
    }

    @Test
    fun createsATenderFromItsHeader() {
        start()
        rule.onNode(hasContentDescription("Nouvel appel d'offres")).performClick()
        type("Objet *", "Réhabilitation piscine")
        type("Date de remise (AAAA-MM-JJ)", "2027-02-10")
        ui.click("Créer")
        // The new tender is saved as a draft, then the app opens it and shows the code AO-3, the
        // next one after the two seeded tenders.
        waitServer { server.find("appels_offres", "name", "Réhabilitation piscine") != null }
        assertEquals("draft", server.find("appels_offres", "name", "Réhabilitation piscine")!!["status"])
        ui.waitFor("Modifier l'en-tête")
        ui.waitFor("AO-3", substring = true)
    }

    @Test
    fun aFieldClearedInTheHeaderIsClearedOnTheServer() {
        openJaures()
        ui.click("Modifier l'en-tête")
        reveal("Lot gros oeuvre et menuiseries")
        rule.onAllNodes(hasSetTextAction() and hasText("Lot gros oeuvre et menuiseries")).onFirst().performTextClearance()
        ui.click("Enregistrer")
        // Clearing the field sends an empty string, which the server stores as "".
        waitServer { jaures["description"] == "" }
    }

    @Test
    fun aTenderWithoutObjectOrWithAnUnreadableBudgetIsRefused() {
        start()
        rule.onNode(hasContentDescription("Nouvel appel d'offres")).performClick()
        type("Budget", "douze mille")
        ui.click("Créer")
        ui.waitFor("Budget illisible.")
        rule.onAllNodes(hasSetTextAction() and hasText("douze mille")).onFirst().performTextClearance()
        ui.click("Créer")
        ui.waitFor("L'objet de l'appel d'offres est obligatoire.")
        assertEquals(2, server.table("appels_offres").size)
    }

    @Test
    fun movesATenderToQuoteThenWinsItIntoAnAffaire() {
        openJaures()
        // Moving to quote needs a confirmation, after which the status becomes "devis".
        ui.click("Devis")
        ui.click("Confirmer")
        waitServer { jaures["status"] == "devis" }
        reveal("Gagné")
        ui.click("Gagné")
        ui.waitFor("Une affaire sera ouverte.", substring = true)
        // Several clickable « Gagné » nodes exist once the confirmation is open; the last one in
        // the match list is the one tapped to confirm.
        rule.onAllNodes(hasText("Gagné") and hasClickAction())[rule.onAllNodes(hasText("Gagné") and hasClickAction()).fetchSemanticsNodes().size - 1].performClick()
        waitServer { jaures["status"] == "gagne" }
        val affaire = server.find("affaires", "name", "Rénovation école Jaurès")
        assertNotNull(affaire)
        // L'app ouvre l'affaire créée.
        waitServer { "GET /api/v1/mobile/affaires/${affaire!!["uuid"]}" in server.log }
    }

    @Test
    fun managesTheTenderTeam() {
        // User id 5 exists only for this test, so the team search can find it.
        server.insert("users", mapOf("id" to 5L, "first_name" to "Luc", "last_name" to "Petit", "email" to "luc@demo.test", "permissions" to emptyList<String>()))
        openJaures()
        ui.click("Équipe")
        ui.waitFor("Aucun membre")
        rule.onNode(hasContentDescription("Ajouter")).performClick()
        type("Rechercher un utilisateur…", "Luc")
        ui.click("Luc Petit", substring = true)
        ui.click("Ajouter")
        waitServer { (jaures["members"] as List<*>).size == 1 }
        ui.waitFor("Luc Petit")
        // A member added from the picker gets the "member" role on the server.
        assertEquals("member", ((jaures["members"] as List<*>)[0] as Map<*, *>)["role"])
    }

    /** Une équipe qui n'a pas pu être lue se recharge par « Réessayer » ; un membre sans compte n'a pas son menu ouvert d'office. */
    @Test
    fun theTeamReloadsAfterAFailedLoadAndAMemberWithoutAccountKeepsItsMenuClosed() {
        // The team starts with one entry, which the KDoc above describes as a member without an
        // account; its actions menu must stay closed until « Actions » is tapped.
        jaures["members"] = mutableListOf<Any?>(mutableMapOf<String, Any?>("id" to 1L, "name" to "Sous-traitant Leroy", "role" to "member"))
        openJaures()
        // With the network off, loading the team fails and the page offers « Réessayer »; the
        // network is turned back on before the retry.
        ui.network(false)
        ui.click("Équipe")
        ui.waitFor("Réessayer")
        ui.network(true)
        ui.click("Réessayer")
        ui.waitFor("Sous-traitant Leroy")
        assertTrue(rule.onAllNodes(hasText("Retirer de l'équipe")).fetchSemanticsNodes().isEmpty())
        rule.onNode(hasContentDescription("Actions")).performClick()
        ui.waitFor("Retirer de l'équipe")
    }

    /**
     * The address that `piscineFolder` stores as the source, so that an analysis of this URL
     * returns the seeded fields.
     */
    private val piscine = "https://marches.example/ao/piscine"

    /** Ce que l'IA lit dans le dossier de la piscine. */
    private fun piscineFolder(source: String = piscine) = server.insert("ao_ai_sources", mapOf("source" to source,
        "fields" to mapOf("name" to "Réhabilitation piscine", "ao_reference" to "2027-PM-01", "date_remise_offre" to "2027-02-10", "budget" to 180000),
        "obligations" to listOf(mapOf("label" to "Attestation décennale")), "attention_points" to listOf("Visite de site obligatoire")))

    @Test
    fun analysesATenderFolderFromItsUrlRefinesItAndCreatesTheTender() {
        // The seeded result lets URL analysis find the reference and the attention point awaited
        // below.
        piscineFolder()
        openJaures()
        rule.onNode(hasContentDescription("Analyse IA")).performClick()
        ui.click("URL")
        type("URL du dossier", piscine)
        ui.click("Analyser avec l'IA")
        ui.waitFor("2027-PM-01")
        ui.waitFor("Visite de site obligatoire")
        // Refining with "budget: 210000" changes the proposed budget, and the tender created from
        // it stores 210000.0 exactly (delta 0.0).
        type("Corriger / recherche complémentaire", "budget: 210000")
        ui.click("Affiner")
        ui.waitFor("210000")
        reveal("Créer l'affaire")
        ui.click("Créer l'affaire")
        waitServer { server.find("appels_offres", "name", "Réhabilitation piscine") != null }
        val created = server.find("appels_offres", "name", "Réhabilitation piscine")!!
        assertEquals(210000.0, (created["budget"] as Number).toDouble(), 0.0)
        ui.waitFor("Modifier l'en-tête")
        ui.waitFor("Attestation décennale")
    }

    @Test
    fun analysesUploadedFilesInTheBackgroundUntilDone() {
        // The source is the uploaded file's name, so that the analysis of that upload returns the
        // seeded fields.
        piscineFolder("cctp.pdf")
        ui.start()
        // Les fichiers viennent du sélecteur du système, absent sous Robolectric : l'envoi et le suivi passent par le dépôt.
        val repo = AoAiRepository(ui.app.authRepository.session!!)
        val sent = runBlocking { repo.analyzeFiles(listOf(UploadFile("files[]", "cctp.pdf", "%PDF".toByteArray(), "application/pdf")), null) }
        // An upload is answered asynchronously: the reply carries an analysis id and is still
        // pending.
        assertTrue(sent.async == true && sent.pending)
        // A status query on that id then returns the finished analysis, with its fields and its
        // one obligation.
        val done = runBlocking { repo.status(sent.analysisId!!) }
        assertFalse(done.pending)
        assertEquals("2027-PM-01", done.fieldMap["ao_reference"])
        assertEquals(1, done.obligationList.size)
    }

    @Test
    fun anUnreadableFolderOrAnUnclearRefinementShowsTheServersMessage() {
        piscineFolder()
        openJaures()
        rule.onNode(hasContentDescription("Analyse IA")).performClick()
        ui.click("URL")
        // An address with no seeded folder is answered with the server's error message, which the
        // screen shows.
        type("URL du dossier", "https://marches.example/ao/inconnu")
        ui.click("Analyser avec l'IA")
        ui.waitFor("Impossible de lire le dossier à cette adresse.")
        rule.onAllNodes(hasSetTextAction() and hasText("URL du dossier")).onFirst().performTextClearance()
        type("URL du dossier", piscine)
        ui.click("Analyser avec l'IA")
        ui.waitFor("2027-PM-01")
        type("Corriger / recherche complémentaire", "plus cher")
        ui.click("Affiner")
        ui.waitFor("Consigne non comprise", substring = true)
        assertTrue(server.table("appels_offres").size == 2)
    }

    @Test
    fun exportsTheShownTendersAsCsv() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        start()
        ui.click("Mes AO")
        ui.waitFor("1 affiché(s)")
        rule.onNode(hasContentDescription("Exporter (CSV)")).performClick()
        lateinit var sent: android.content.Intent
        // Captures the first started activity; the export is shared through a chooser intent.
        rule.waitUntil(10_000) { shadowOf(ui.app).nextStartedActivity?.also { sent = it } != null }
        assertEquals(android.content.Intent.ACTION_CHOOSER, sent.action)
        // `single` requires exactly one file in the exports cache folder.
        val csv = java.io.File(ui.app.cacheDir, "exports").listFiles()!!.single().readText()
        assertTrue(csv, csv.contains("AO-1;Rénovation école Jaurès;"))
        // The CSV uses semicolons, day-first dates and a comma decimal for the budget.
        assertTrue(csv, csv.contains("15/01/2027;250000,00;EUR"))
        // L'export suit les filtres de la liste : l'AO de Paul n'est pas parmi « Mes AO ».
        assertFalse(csv, csv.contains("AO-2"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun losesATenderWithItsReason() {
        openJaures()
        reveal("Perdu")
        ui.click("Perdu")
        type("Motif de la perte", "Prix trop élevé")
        ui.click("Confirmer")
        // Losing stores both the status "perdu" and the typed reason on the tender.
        waitServer { jaures["status"] == "perdu" && jaures["motif_perte"] == "Prix trop élevé" }
    }

    @Test
    fun validatesAnObligationWithItsProof() {
        (jaures["obligations"] as MutableList<Any?>).add(mutableMapOf("id" to 2L, "label" to "Extrait Kbis", "requires_proof" to true, "is_done" to false))
        ui.start()
        // La preuve vient du sélecteur de fichiers, absent sous Robolectric : la validation passe par le dépôt de l'app.
        val repo = AppelOffreRepository(ui.app.authRepository.session!!)
        // Marks obligation id 2 as done, with a comment and a proof file; the server records the
        // file's name as `proof_file`.
        runBlocking { repo.toggleObligation(jaures["uuid"] as String, 2L, true, "Kbis de moins de 3 mois", UploadFile("proof", "kbis.pdf", "%PDF".toByteArray(), "application/pdf")) }
        // Index 1 is the obligation this test appended after the seeded one.
        val kbis = (jaures["obligations"] as List<*>)[1] as Map<*, *>
        assertEquals(true, kbis["is_done"])
        assertEquals("kbis.pdf", kbis["proof_file"])
        // The comment must then show on the tender's page as well.
        ui.openFromMore("Appels d'offres")
        ui.click("AO-1 · Rénovation école Jaurès", substring = true)
        ui.waitFor("Modifier l'en-tête")
        reveal("Kbis de moins de 3 mois")
        ui.waitFor("Kbis de moins de 3 mois", substring = true)
    }

    @Test
    fun opensALinkedQuote() {
        // Linking the seeded document to AO-1 makes it appear on the tender's page, with its total
        // shown incl. tax.
        server.find("documents", "uuid", "d0c00000-0000-4000-8000-000000000001")!!["appel_offre_uuid"] = jaures["uuid"]
        openJaures()
        reveal("Rénovation façade")
        ui.click("Rénovation façade")
        ui.waitFor("750,00 € TTC")
    }

    @Test
    fun opensADocumentOfTheTenderFolder() {
        // 2_621_440 bytes divided by 1_048_576 is 2.5, which the page shows as "2,5 Mo".
        jaures["documents"] = listOf(mapOf("id" to 1L, "name" to "CCTP lot 1.pdf", "type_label" to "CCTP", "mime_type" to "application/pdf",
            "size" to 2_621_440L, "media_uuid" to "c0ffee00-0000-4000-8000-0000000000a1"))
        openJaures()
        reveal("CCTP lot 1.pdf")
        ui.waitFor("CCTP · 2,5 Mo")
        ui.click("CCTP lot 1.pdf")
        ui.click("Ouvrir")
        lateinit var shown: android.content.Intent
        rule.waitUntil(10_000) { shadowOf(ui.app).nextStartedActivity?.also { shown = it } != null }
        assertEquals(android.content.Intent.ACTION_VIEW, shown.action)
        assertEquals("application/pdf", shown.type)
        // Opening the document first writes its content into the cache's "ged" folder, then views
        // it with its MIME type.
        assertEquals("%PDF-1.4 CCTP lot 1.pdf", java.io.File(ui.app.cacheDir, "ged").listFiles()!!.single().readText())
    }

    @Test
    fun startsTheTendersConversation() {
        openJaures()
        reveal("Démarrer la discussion avec l'équipe")
        ui.click("Discussion de l'appel d'offre")
        // Polls for a conversation whose linked record is this tender.
        waitServer { server.table("conversations").any { (it["linked"] as? Map<*, *>)?.get("uuid") == jaures["uuid"] } }
        // L'app ouvre la conversation créée.
        val conv = server.table("conversations").first { (it["linked"] as? Map<*, *>)?.get("uuid") == jaures["uuid"] }
        // The app then loads that conversation's messages, which shows it opened the new
        // conversation.
        waitServer { "GET /api/v1/mobile/messaging/conversations/${conv["uuid"]}/messages" in server.log }
    }

    @Test
    fun addsAnObligationAndTicksOneDone() {
        openJaures()
        reveal("Nouvelle obligation")
        type("Nouvelle obligation", "Extrait Kbis")
        ui.click("Ajouter")
        // The tender starts with one obligation, so adding one makes two.
        waitServer { (jaures["obligations"] as List<*>).size == 2 }
        ui.waitFor("Extrait Kbis")
        reveal("Attestation URSSAF")
        // The first toggleable node is the first obligation's checkbox; ticking it sets `is_done`
        // on the server.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        waitServer { ((jaures["obligations"] as List<*>)[0] as Map<*, *>)["is_done"] == true }
    }

    @Test
    fun opensTheAiAnalysisFromTheList() {
        // The AI analysis is also reachable from the list, without opening a tender.
        start()
        rule.onNode(hasContentDescription("Analyse IA")).performClick()
        ui.click("URL")
        ui.waitFor("URL du dossier")
    }
}
