/*
 * Drives the affaire costing sheet through the app UI and then checks the matching record in
 * `server`. Each test opens the app through `ui`, acts on the sheet and polls the server's data
 * with `until`, because the app writes asynchronously. The helpers `sheet`, `lines`, `line` and
 * `rule(nature)` look the chiffrage row up again on every call, so an assertion sees the latest
 * state. Tests also write into those same maps, before or during a run, to act out changes made
 * elsewhere on the server.
 */
package com.renmefen.mobile.ui.affaires

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Le chiffrage d'une affaire (et des AO / documents), mené depuis le démarrage de l'app contre la doublure (stubs/Chiffrage.kt). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChiffrageJobsTest {
    /**
     * Properties are initialised in declaration order and JUnit builds a new instance for each
     * test method, so the shared server is reset before the compose rule and the driver exist, and
     * each test starts from the seeded data.
     */
    private val server = StandIn.shared.also { it.reset() }
    /**
     * An empty compose rule launches no activity by itself, so every test must start the app
     * through `ui` first.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * The affaire whose chiffrage row is found by its "owner" field; the same uuid appears in the
     * API paths that the tests look for in `server.log`.
     */
    private val affUuid = "af000000-0000-4000-8000-000000000001"

    @Suppress("UNCHECKED_CAST")
    private fun sheet() = server.find("chiffrages", "owner", affUuid)!!
    @Suppress("UNCHECKED_CAST")
    private fun lines() = sheet()["lines"] as List<MutableMap<String, Any?>>
    /**
     * `first` throws when no line has this designation, and `until` does not catch that, so a
     * missing line fails the test instead of being waited for.
     */
    private fun line(designation: String) = lines().first { it["designation"] == designation }
    @Suppress("UNCHECKED_CAST")
    private fun rule(nature: String) = (sheet()["settings"] as List<Map<String, Any?>>).first { it["nature"] == nature }
    /** Waits for [check]; a read that meets the stand-in's thread changing the same lines is read again. */
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000) { try { check() } catch (e: ConcurrentModificationException) { false } }
    /** Taps [text] once its button is enabled again (the line's actions are off while a request runs). */
    private fun clickEnabled(text: String) {
        // Both matchers must hold on the same node, so a disabled copy of the label does not end
        // the wait.
        until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        ui.click(text)
    }

    /**
     * The path is: affaires list, then the affaire's page, then a scroll of the first scrollable
     * container down to the costing card, then the sheet.
     */
    private fun openChiffrage() {
        ui.start(); ui.click("Affaires"); ui.click("AFF-001 · Rénovation mairie")
        ui.waitFor("Rénovation mairie")
        // La carte « Chiffrage » est plus bas dans la fiche.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Chiffrage"))
        ui.click("Chiffrage")
        // Waiting for a seeded line confirms that the sheet has loaded before the tests look for
        // its rows.
        ui.waitFor("Dépose cloisons")
    }

    @Test fun editsReordersLocksAndCodesLinesFromTheirDetail() {
        openChiffrage()
        // Détail d'une ligne, puis modification de sa quantité.
        ui.click("Dépose cloisons"); ui.waitFor("MAIN-D'ŒUVRE")
        ui.click("Modifier la ligne")
        ui.field("Quantité").performTextClearance(); ui.field("Quantité").performTextInput("20")
        ui.click("Enregistrer")
        // Converting through `Number` makes the check hold whether the server stores the quantity
        // as an integer or as a decimal.
        until { (line("Dépose cloisons")["quantity"] as Number).toDouble() == 20.0 }
        // Code de main-d'œuvre, ordre, verrou.
        ui.click("Dépose cloisons"); ui.click("Changer le code de main-d'œuvre"); ui.click("MO-CAR — Carreleur")
        until { line("Dépose cloisons")["labor_code"] == "MO-CAR" }
        clickEnabled("Descendre")
        // The seeded order is ids 1, 2, 3 and « Dépose cloisons » is id 2; moving it down swaps it
        // with id 3, which gives 1, 3, 2.
        until { lines().map { it["id"] } == listOf(1L, 3L, 2L) }
        // `clickEnabled` holds back the lock until the move request has finished and the line's
        // actions are enabled again.
        clickEnabled("\uD83D\uDD12 Verrouiller")
        until { line("Dépose cloisons")["is_locked"] == true }
        ui.waitFor("Protégée")
        // Une ligne protégée n'offre plus sa modification.
        assertTrue(rule.onAllNodes(hasText("Modifier la ligne")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aSwipeHidesTheQuantityOfTheLineShownAndARefusalSaysWhy() {
        openChiffrage()
        // Protégée entre-temps sur le serveur : le refus s'affiche.
        line("Démolition")["is_locked"] = true
        // Adding `hasClickAction` narrows the match to the tappable row, not to any other node
        // with the same text.
        rule.onNode(hasText("Démolition") and hasClickAction()).performTouchInput { swipeLeft() }
        ui.waitFor("Ligne protégée : déverrouillez-la d'abord.")
        // « Bennes gravats » remonte à la place de « Dépose cloisons » : le balayage vise la ligne affichée.
        ui.click("Dépose cloisons"); clickEnabled("Descendre")
        // After this move, id 3 (« Bennes gravats ») sits where id 2 was shown before.
        until { lines().map { it["id"] } == listOf(1L, 3L, 2L) }
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.onNode(hasText("Bennes gravats") and hasClickAction()).performTouchInput { swipeLeft() }
        until { line("Bennes gravats")["hide_qty"] == true }
        assertEquals(null, line("Dépose cloisons")["hide_qty"])
    }

    @Test fun addsCatalogueProductsSectionsAndComments() {
        // Un second devis, qui reçoit l'article touché depuis son « + ».
        (sheet()["groups"] as MutableList<Any?>).add(mapOf("index" to 1L, "label" to "Variante", "frozen" to false))
        (lines() as MutableList<Any?>).add(mutableMapOf("id" to 4L, "group_index" to 1L, "type" to "supply", "nature" to "supply",
            "designation" to "Échafaudage", "unit" to "u", "quantity" to 1, "cost_unit" to 90, "coef" to 1.25))
        // The sheet now holds a second group (index 1) and line id 4 inside it, seeded before the
        // app loads.
        openChiffrage()
        // Index 1 picks the second "Ajouter" node, the one for the second group; the semantics
        // action invokes the click without a touch gesture.
        rule.onAllNodes(hasContentDescription("Ajouter"))[1].performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("Ajout : fin du devis")
        ui.field("Référence ou nom du produit…").performTextInput("carrelage")
        // A negative quantity is refused in the app with "Quantité illisible.", and no line is
        // created for it.
        ui.field("Quantité").performTextClearance(); ui.field("Quantité").performTextInput("-2")
        ui.click("Pose de carrelage")
        ui.waitFor("Quantité illisible.")
        ui.field("Quantité").performTextClearance(); ui.field("Quantité").performTextInput("3")
        ui.click("Pose de carrelage")
        until { lines().any { it["designation"] == "Pose de carrelage" } }
        // The tapped product goes into group 1, the group whose « + » was used, with the typed
        // quantity of 3.
        assertEquals(listOf(1L, 3.0), line("Pose de carrelage").let { listOf(it["group_index"], (it["quantity"] as Number).toDouble()) })
        // Appui long : l'article se pose à l'endroit touché de la feuille, sous « Dépose cloisons », dans sa section.
        ui.field("carrelage").performTextReplacement("parpaing")
        ui.waitFor("Parpaing 20x20x50")
        // A long press, unlike a tap, arms placement mode: the next tap on a sheet row chooses
        // where the product is inserted.
        rule.onNode(hasText("Parpaing 20x20x50") and hasClickAction()).performTouchInput { longClick() }
        ui.waitFor("Touchez où poser « Parpaing 20x20x50 »")
        ui.click("Dépose cloisons")
        // Worked order: the seeded ids 1, 2, 3, then 4, then the carrelage line appended as 5; the
        // parpaing line becomes id 6 and goes right after id 2, the tapped row, which gives 1, 2,
        // 6, 3, 4, 5.
        until { lines().map { it["id"] } == listOf(1L, 2L, 6L, 3L, 4L, 5L) }
        assertEquals(1L, line("Parpaing 20x20x50")["section_id"])
        ui.waitFor("Parpaing 20x20x50")
        fun top(text: String) = rule.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Dépose cloisons") < top("Parpaing 20x20x50") && top("Parpaing 20x20x50") < top("Bennes gravats"))
        // Le produit prend le coefficient de sa nature (fournitures × 1,25).
        assertEquals(1.25, (line("Parpaing 20x20x50")["coef"] as Number).toDouble(), 1e-9)
        // Adds a section line with the given title; it shows up in the server data as a line whose
        // type is "section".
        ui.click("Section"); ui.field("Titre de la section").performTextInput("Maçonnerie"); ui.click("Ajouter")
        until { lines().any { it["type"] == "section" && it["designation"] == "Maçonnerie" } }
    }

    @Test fun setsAndPushesCoefficientsFromThePanel() {
        openChiffrage()
        // The first "Ajuster le coefficient" entry is the labor nature, as the assertion on
        // `rule("labor")` shows.
        rule.onNodeWithContentDescription("Coefficients").performClick()
        ui.waitFor("Frais de structure", substring = true)
        rule.onAllNodes(hasText("Ajuster le coefficient")).onFirst().performClick()
        // The comma decimal is accepted, and "1,5" is stored as 1.5.
        ui.field("Coefficient de la nature").performTextClearance(); ui.field("Coefficient de la nature").performTextInput("1,5")
        ui.click("Appliquer")
        // Applying the new coefficient updates the nature's setting and recalculates its lines;
        // here one line is recalculated, and « Dépose cloisons » takes 1.5.
        ui.waitFor("1 ligne(s) recalculée(s).")
        assertEquals(1.5, (rule("labor")["coef"] as Number).toDouble(), 1e-9)
        assertEquals(1.5, (line("Dépose cloisons")["coef"] as Number).toDouble(), 1e-9)
        // Poussage confirmé sur tous les postes des fournitures.
        rule.onAllNodes(hasText("Ajuster le coefficient"))[1].performClick()
        ui.field("Coefficient de la nature").performTextClearance(); ui.field("Coefficient de la nature").performTextInput("1,3")
        ui.click("Pousser sur tous les postes"); ui.click("Confirmer")
        ui.waitFor("1 poste(s) réglé(s), 1 ligne(s) recalculée(s).")
        assertEquals(1.3, (line("Bennes gravats")["coef"] as Number).toDouble(), 1e-9)
    }

    @Test fun asksTheCopilotAndAppliesItsProposal() {
        openChiffrage()
        // The copilot panel takes a free-text request, the server answers with a proposal, and
        // applying it changes the labor coefficient.
        rule.onNodeWithContentDescription("Copilote Jules").performClick()
        ui.waitFor("Jules vous suggère")
        ui.field("Demande à Jules").performTextInput("Passe la main-d'œuvre à 1,40")
        ui.click("Envoyer à Jules")
        ui.waitFor("Main-d'œuvre : coefficient × 1,400")
        ui.click("Appliquer")
        until { (rule("labor")["coef"] as Number).toDouble() == 1.4 }
        ui.waitFor("Appliquée")
        assertEquals(1.4, (line("Dépose cloisons")["coef"] as Number).toDouble(), 1e-9)
        // The log entry shows that applying the proposal posted to the apply endpoint with
        // proposal id 1.
        assertTrue(server.log.contains("POST /api/v1/mobile/affaires/$affUuid/ai/1/apply"))
    }

    @Test fun opensTheGroupPreviewPdf() {
        openChiffrage()
        rule.onNodeWithContentDescription("Aperçu PDF").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/pdf", shadowOf(app).nextStartedActivity.type)
        assertTrue(server.log.contains("GET /api/v1/mobile/affaires/$affUuid/chiffrage/preview-pdf"))
    }

    @Test fun opensATendersChiffrageFromItsPage() {
        // Limiting the signed-in user's permissions to viewing affaires is enough to open the
        // tenders module.
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("affaires.view")
        ui.start(); ui.openFromMore("Appels d'offres")
        ui.click("AO-1 · Rénovation école Jaurès", substring = true); ui.waitFor("Modifier l'en-tête")
        // Which scrollable container holds the entry is not known, so `reveal` tries each one
        // before the click.
        reveal("Prix de vente, déboursé, marge et lignes"); ui.click("Prix de vente, déboursé, marge et lignes")
        // Une ligne d'AO s'ouvre en fiche de lecture.
        ui.click("Peinture préau"); ui.waitFor("Total vente")
        // The tender's costing sheet is read through its own endpoint, keyed by the tender's uuid.
        assertTrue(server.log.contains("GET /api/v1/mobile/appels-offres/a0b1c2d3-e4f5-4a60-9b1c-000000000001/chiffrage"))
    }

    @Test fun aValidatedDocumentsSheetIsReadOnlyAndFrozen() {
        // This document's sheet opens from the document page in read-only mode.
        ui.start(); ui.openFromMore("Documents"); ui.click("Travaux toiture", substring = true)
        ui.click("Feuille de chiffrage (lecture)")
        ui.waitFor("Chiffrage du document en lecture seule.")
        ui.click("Réfection toiture")
        // A line of a validated quote opens with a message saying it is frozen instead of offering
        // edits.
        ui.waitFor("Ligne d'un devis validé : elle est figée et ne se modifie plus.")
        rule.onNodeWithContentDescription("Fermer").performClick()
        rule.onNodeWithContentDescription("Coefficients").performClick()
        // The coefficients panel still opens, but it shows the read-only notice and no adjust
        // entries.
        ui.waitFor("Lecture seule : ajustement des coefficients réservé à l'éditeur de l'affaire")
        assertTrue(rule.onAllNodes(hasText("Ajuster le coefficient")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aRefusedCoefficientClosesThePanelWithTheServersReason() {
        ui.start(); ui.openFromMore("Documents"); ui.click("Rénovation façade", substring = true)
        ui.click("Coefficients"); ui.waitFor("Parpaing 20x20x50")
        rule.onNodeWithContentDescription("Coefficients").performClick()
        ui.click("Ajuster le coefficient")
        // Le devis est validé ailleurs entre-temps : le serveur refuse l'écriture.
        server.find("documents", "uuid", "d0c00000-0000-4000-8000-000000000001")!!["status"] = "validated"
        ui.click("Appliquer")
        ui.waitFor("Ce chiffrage n'est plus modifiable.")
        // After the refusal the panel is closed, so no « Appliquer » node is left.
        assertTrue(rule.onAllNodes(hasText("Appliquer")).fetchSemanticsNodes().isEmpty())
    }

    /**
     * `runCatching` swallows the failure from each container that lacks the text; when no
     * container has it, the helper returns silently and the next wait or click fails instead.
     */
    private fun reveal(text: String) {
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text)) } }
    }
}
