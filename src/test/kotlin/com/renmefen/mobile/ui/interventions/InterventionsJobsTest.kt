package com.renmefen.mobile.ui.interventions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les tâches du module Interventions, menées depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class InterventionsJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    private fun row(uuidEnd: String) = server.table("interventions").first { (it["uuid"] as String).endsWith(uuidEnd) }
    // Le bouton peut être hors de l'écran au bas de la feuille : on l'actionne par sa sémantique.
    private fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)

    private fun open(title: String) {
        ui.start(); ui.openFromMore("Interventions")
        ui.click(title, substring = true)
        ui.waitFor("Intervenant")
    }

    @Test fun listsAndSearchesInterventions() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        ui.field("Référence, titre ou client…").performTextInput("annuel")
        gone("Dépannage chaudière")
        ui.waitFor("Entretien annuel", substring = true)
    }

    @Test fun viewsAnInterventionWithItsLinesAndTotals() {
        open("Dépannage chaudière")
        ui.waitFor("Main d'oeuvre", substring = true)
        ui.waitFor("Total HT 110,00 € · TTC 132,00 €")
        ui.waitFor("12 rue des Artisans, Lyon")
    }

    @Test fun startsThenCompletesAnIntervention() {
        open("Dépannage chaudière")
        ui.click("Démarrer l'intervention")
        rule.waitUntil(10_000) { row("3c01")["status"] == "in_progress" }
        ui.waitFor("Faire signer le client")
        row("3c01")["is_signed"] = true
        ui.click("Statut"); ui.click("Terminée")
        rule.waitUntil(10_000) { row("3c01")["status"] == "completed" }
    }

    @Test fun createsAnIntervention() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        rule.onAllNodesWithContentDescription("Nouvelle intervention").onFirst().performClick()
        ui.field("Client").performTextInput("Durand")
        ui.click("Durand Bâtiment")
        ui.click("Catégorie"); ui.click("Entretien")
        ui.field("Lieu").performTextInput("3 place Bellecour")
        ui.field("Description").performTextInput("Contrôle annuel")
        ui.click("Ajouter une ligne")
        ui.waitFor("Nouvelle ligne")
        rule.onAllNodes(hasSetTextAction() and hasText("Description")).onLast().performTextInput("Main d'oeuvre")
        ui.field("Prix unitaire HT").performTextReplacement("60")
        confirm("Ajouter")
        ui.waitFor("Total HT : 60 €")
        confirm("Enregistrer")
        rule.waitUntil(10_000) { server.find("interventions", "description", "Contrôle annuel") != null }
        val r = server.find("interventions", "description", "Contrôle annuel")!!
        assertEquals(2L, r["category_id"]); assertEquals(1L, r["customer_id"])
    }

    @Test fun generatesTheInvoice() {
        open("Dépannage chaudière")
        ui.click("Facturer"); confirm("Confirmer")
        rule.waitUntil(10_000) { row("3c01")["is_factured"] == true }
        ui.waitFor("Facturée")
    }

    // Règle : sans ligne, une nouvelle intervention ne peut pas être enregistrée.
    @Test fun anInterventionWithoutLinesCannotBeSaved() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        rule.onAllNodesWithContentDescription("Nouvelle intervention").onFirst().performClick()
        ui.field("Client").performTextInput("Durand")
        ui.click("Durand Bâtiment")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().assertIsNotEnabled()
        ui.click("Ajouter une ligne")
        ui.field("Prix unitaire HT").performTextReplacement("60")
        confirm("Ajouter")
        ui.waitFor("Total HT : 60 €")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().assertIsEnabled()
    }

    // Pièces jointes : appareil photo et sélecteurs restent hors d'atteinte ; l'envoi passe par le dépôt de l'app,
    // puis la fiche montre la pièce et la retire.
    @Test fun attachesAFileThenRemovesIt() {
        val repo = InterventionRepository(ui.signIn())
        val uuid = row("3c01")["uuid"] as String
        val a = runBlocking { repo.uploadAttachment(uuid, "%PDF".toByteArray(), "devis.pdf", "application/pdf", "document") }
        assertEquals("devis.pdf", a.name)
        open("Dépannage chaudière")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("devis.pdf", true))
        rule.onAllNodesWithContentDescription("Retirer").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("sera supprimée de l'intervention", substring = true)
        confirm("Retirer")
        rule.waitUntil(10_000) { (row("3c01")["attachments"] as List<*>).isEmpty() }
    }
}
