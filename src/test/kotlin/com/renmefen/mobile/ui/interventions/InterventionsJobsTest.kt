/*
 * Drives the Interventions module from app start against the shared StandIn server: listing and
 * search, totals, status changes, creation, invoicing, attachments, signatures, offline queueing,
 * hours and edit locks. Tests reach an intervention through row(), which picks the first row whose
 * uuid ends with a given suffix, and poll its fields with waitUntil rather than asserting at once.
 * Buttons that may be off-screen in a sheet are fired through their OnClick semantics action via
 * confirm(), and open() goes from start to a detail screen. The server is reset as each test
 * instance is built.
 */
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * Polls up to 10 s until no node contains the text; the true argument makes hasText match
     * substrings.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    /**
     * first throws if no uuid ends with the suffix, and the cast requires every uuid checked
     * before a match to be a String.
     */
    private fun row(uuidEnd: String) = server.table("interventions").first { (it["uuid"] as String).endsWith(uuidEnd) }
    // Le bouton peut être hors de l'écran au bas de la feuille : on l'actionne par sa sémantique.
    private fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    // Deux taps rapides : les deux arrivent avant que l'écran ne se redessine.
    private fun doubleTap(text: String) {
        // Takes the OnClick lambda of the last matching node directly; the !! fails the test if
        // the node has no action.
        val tap = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both calls run in one UI-thread block, so nothing recomposes between them.
        rule.runOnUiThread { tap(); tap() }
    }

    private fun open(title: String) {
        ui.start(); ui.openFromMore("Interventions")
        ui.click(title, substring = true)
        // "Intervenant" appears on the detail screen, so waiting for it means the intervention has
        // opened.
        ui.waitFor("Intervenant")
    }

    @Test fun listsAndSearchesInterventions() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        ui.field("Référence, titre ou client…").performTextInput("annuel")
        // Waiting for the other intervention to vanish first makes the next wait see the filtered
        // list, not the initial one.
        gone("Dépannage chaudière")
        ui.waitFor("Entretien annuel", substring = true)
    }

    @Test fun viewsAnInterventionWithItsLinesAndTotals() {
        open("Dépannage chaudière")
        ui.waitFor("Main d'oeuvre", substring = true)
        // The totals carry 20% on top of the pre-tax amount: 110,00 € becomes 132,00 €.
        ui.waitFor("Total HT 110,00 € · TTC 132,00 €")
        ui.waitFor("12 rue des Artisans, Lyon")
    }

    @Test fun startsThenCompletesAnIntervention() {
        open("Dépannage chaudière")
        ui.click("Démarrer l'intervention")
        rule.waitUntil(10_000) { row("3c01")["status"] == "in_progress" }
        ui.waitFor("Faire signer le client")
        // The row is marked signed on the server before the status change, and the test then
        // expects completion to go through.
        row("3c01")["is_signed"] = true
        ui.click("Statut"); ui.click("Terminée")
        rule.waitUntil(10_000) { row("3c01")["status"] == "completed" }
    }

    @Test fun createsAnIntervention() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        rule.onAllNodesWithContentDescription("Nouvelle intervention").onFirst().performClick()
        ui.field("Rechercher un client").performTextInput("Durand")
        ui.click("Durand Bâtiment")
        ui.click("— Aucune —"); ui.click("Entretien")
        ui.field("Lieu").performTextInput("3 place Bellecour")
        ui.field("Description").performTextInput("Contrôle annuel")
        ui.click("Ajouter une ligne")
        ui.waitFor("Nouvelle ligne")
        // Two Description fields are on screen, the intervention's and the new line's, and onLast
        // picks the line's.
        rule.onAllNodes(hasSetTextAction() and hasText("Description")).onLast().performTextInput("Main d'oeuvre")
        ui.field("Prix unitaire HT").performTextReplacement("60")
        confirm("Ajouter")
        // One unit at 60 € gives a line total of 60,00 €.
        ui.waitFor("Total HT : 60,00 €")
        // Un double tap sur « Créer » ne crée qu'une intervention.
        doubleTap("Créer l'intervention")
        // After creation the detail shows 60,00 € HT and 72,00 € TTC, 60 plus 20%.
        ui.waitFor("Total HT 60,00 € · TTC 72,00 €")
        val r = server.find("interventions", "description", "Contrôle annuel")!!
        assertEquals(2L, r["category_id"]); assertEquals(1L, r["customer_id"])
        // The count of 1 is what shows the two taps produced a single intervention.
        assertEquals(1, server.table("interventions").count { it["description"] == "Contrôle annuel" })
    }

    @Test fun generatesTheInvoice() {
        open("Dépannage chaudière")
        ui.click("Facturer"); confirm("Confirmer")
        // Invoicing is confirmed through the sheet, then the server row's is_factured flag is
        // polled.
        rule.waitUntil(10_000) { row("3c01")["is_factured"] == true }
        ui.waitFor("Facturée")
    }

    // Règle : sans ligne, une nouvelle intervention ne peut pas être enregistrée.
    @Test fun anInterventionWithoutLinesCannotBeSaved() {
        ui.start(); ui.openFromMore("Interventions")
        ui.waitFor("Entretien annuel", substring = true)
        rule.onAllNodesWithContentDescription("Nouvelle intervention").onFirst().performClick()
        ui.field("Rechercher un client").performTextInput("Durand")
        ui.click("Durand Bâtiment")
        // With a customer but no line the create button is disabled; it must turn enabled once one
        // line is added.
        rule.onAllNodes(hasText("Créer l'intervention") and hasClickAction()).onLast().assertIsNotEnabled()
        ui.click("Ajouter une ligne")
        ui.field("Prix unitaire HT").performTextReplacement("60")
        confirm("Ajouter")
        ui.waitFor("Total HT : 60,00 €")
        rule.onAllNodes(hasText("Créer l'intervention") and hasClickAction()).onLast().assertIsEnabled()
    }

    // Pièces jointes : appareil photo et sélecteurs restent hors d'atteinte ; l'envoi passe par le dépôt de l'app,
    // puis la fiche montre la pièce et la retire.
    @Test fun attachesAFileThenRemovesIt() {
        val repo = InterventionRepository(ui.signIn())
        val uuid = row("3c01")["uuid"] as String
        // The upload goes through the repository built from ui.signIn; the returned attachment
        // carries the file name given.
        val a = runBlocking { repo.uploadAttachment(uuid, "%PDF".toByteArray(), "devis.pdf", "application/pdf", "document") }
        assertEquals("devis.pdf", a.name)
        open("Dépannage chaudière")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("devis.pdf", true))
        // The first "Retirer" icon is fired through its semantics action, which works even if it
        // is drawn off-screen.
        rule.onAllNodesWithContentDescription("Retirer").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("sera supprimée de l'intervention", substring = true)
        confirm("Retirer")
        // The dialog's "Retirer" is confirmed, then the row's attachments list is polled until
        // empty.
        rule.waitUntil(10_000) { (row("3c01")["attachments"] as List<*>).isEmpty() }
    }

    /** Le client signe : le cadre n'a pas de sémantique, on trace au-dessus du bouton « Effacer » qui le suit. */
    private fun signAs(name: String) {
        ui.click("Faire signer le client")
        ui.field("Nom du signataire").performTextInput(name)
        rule.onNode(hasText("Effacer") and hasClickAction()).performTouchInput {
            // Offsets are in the button's own coordinates: y from -250 to -120 lies above its top
            // edge, and x spans its width less 40 px each side, over 300 ms.
            swipe(Offset(40f, -250f), Offset(width - 40f, -120f), 300)
        }
        confirm("Valider la signature")
    }

    @Test fun theCustomerSigns() {
        // Signing is tested on an intervention already in progress.
        row("3c01")["status"] = "in_progress"
        open("Dépannage chaudière")
        signAs("Jean Durand")
        rule.waitUntil(10_000) { row("3c01")["is_signed"] == true }
        assertEquals("Jean Durand", row("3c01")["signatory_name"])
        ui.waitFor("Signée")
    }

    /**
     * Le réseau tombe ou revient : les rappels de l'app en sont avertis, comme [AppDriver.start] le fait pour le retour.
     * Écrit hors de toute recomposition, l'état n'est vu de Compose qu'une fois les notifications d'écriture envoyées.
     */
    // Sans réseau, signature et statut sont gardés sur l'appareil, montrés tout de suite, puis envoyés au retour du réseau.
    @Test fun signatureAndStatusAreQueuedOfflineThenSent() {
        row("3c01")["status"] = "in_progress"
        open("Dépannage chaudière")
        // The network goes down before signing, so both the signature and the status change must
        // wait on the device.
        ui.network(up = false)
        signAs("Jean Durand")
        ui.waitFor("1 envoi en attente")
        ui.waitFor("Signée")
        ui.click("Statut"); ui.click("Terminée")
        // The pending count goes from 1 to 2: one queued send for the signature, one for the
        // status.
        ui.waitFor("2 envois en attente")
        // While offline the server row is still unsigned even though the screen shows it signed.
        assertEquals(false, row("3c01")["is_signed"])
        ui.network(up = true)
        // The wait is 15 s, longer than elsewhere, since both queued sends must go out after the
        // network returns.
        rule.waitUntil(15_000) { row("3c01")["status"] == "completed" }
        assertEquals("Jean Durand", row("3c01")["signatory_name"])
    }

    @Test fun logsHoursOnAnIntervention() {
        open("Dépannage chaudière")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Saisir mes heures"))
        ui.click("Saisir mes heures")
        ui.waitFor("Rattachée à l'intervention INT-0001")
        ui.click("Interne"); ui.click("4 h")
        confirm("Enregistrer")
        rule.waitUntil(10_000) { server.table("ts_entries").isNotEmpty() }
        val e = server.table("ts_entries").single()
        // Hours and intervention_id are read through Number, so the check holds whatever numeric
        // type the row stores.
        assertEquals(4.0, (e["hours"] as Number).toDouble(), 0.0); assertEquals("2026-12-16", e["date"])
        assertEquals(1L, (e["intervention_id"] as Number).toLong())
    }

    // Règle : une signature sans nom de signataire, ou sans tracé, est refusée avant tout envoi.
    @Test fun aSignatureWithoutNameOrStrokeIsRefused() {
        row("3c01")["status"] = "in_progress"
        open("Dépannage chaudière")
        ui.click("Faire signer le client")
        // With no name the name error comes first; with a name but no stroke the empty-signature
        // error follows.
        confirm("Valider la signature")
        ui.waitFor("Le nom du signataire est obligatoire.")
        ui.field("Nom du signataire").performTextInput("Jean Durand")
        confirm("Valider la signature")
        ui.waitFor("Signature vide", substring = true)
        // Neither refusal may reach the server: the request log holds no path ending in /sign.
        assertTrue(server.log.none { it.endsWith("/sign") })
    }

    // Chaque ligne d'une nouvelle intervention montre son total (quantité × prix unitaire, remise déduite).
    @Test fun aNewInterventionShowsEachLineTotal() {
        ui.start(); ui.openFromMore("Interventions")
        rule.onAllNodesWithContentDescription("Nouvelle intervention").onFirst().performClick()
        ui.field("Rechercher un client").performTextInput("Durand")
        ui.click("Durand Bâtiment")
        ui.click("Ajouter une ligne")
        ui.field("Prix unitaire HT").performTextReplacement("60")
        // With 1 × 60 € and 10% off, the line total is 60 − 6 = 54,00 €.
        ui.field("Remise %").performTextReplacement("10")
        confirm("Ajouter")
        ui.waitFor("Total HT : 54,00 €")
        confirm("Créer l'intervention")
        // TTC is 54 plus 20%, so 64,80 €; the next wait checks the line's own total of 54,00 €.
        ui.waitFor("Total HT 54,00 € · TTC 64,80 €")
        ui.waitFor("54,00 €")
    }

    // Une intervention qu'un autre compte modifie s'ouvre en lecture : le bandeau nomme qui a la main, on la reprend,
    // puis on retire une ligne et enregistre.
    @Test fun anInterventionHeldByAnotherIsTakenOverThenALineRemoved() {
        // User 2 is added so the lock holder can be named in the banner.
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Petit", "email" to "hugo@demo.test"))
        val r = row("3c01")
        r["customer_id"] = 1L
        // A 30 € free line is appended, so the intervention has two lines, and removing the last
        // leaves only the original.
        r["items"] = (r["items"] as List<*>) + mutableMapOf<String, Any?>("type" to "free_line", "description" to "Déplacement", "quantity" to 1, "unit" to "u", "unit_price_ht" to 30)
        // A lock on this intervention is held by user 2 in another session, so the edit screen
        // opens read-only.
        server.table("edit_locks").add(mutableMapOf("type" to "intervention", "id" to r["uuid"], "session_id" to "web-hugo", "user_id" to 2L))
        open("Dépannage chaudière")
        ui.click("Modifier")
        ui.waitFor("Hugo Petit", substring = true)
        // Saving is disabled while the lock belongs to user 2.
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().assertIsNotEnabled()
        ui.click("Reprendre la main")
        // Taking over must move the single lock row to user 1 before any edit; the wait is 15 s.
        rule.waitUntil(15_000) { server.table("edit_locks").single()["user_id"] == 1L }
        rule.onAllNodesWithContentDescription("Retirer la ligne").onLast().performSemanticsAction(SemanticsActions.OnClick)
        confirm("Enregistrer")
        rule.waitUntil(10_000) { (row("3c01")["items"] as List<*>).size == 1 }
        // Only the original "Main d'oeuvre" line may remain after saving.
        assertEquals("Main d'oeuvre", ((row("3c01")["items"] as List<*>).single() as Map<*, *>)["description"])
    }
}
