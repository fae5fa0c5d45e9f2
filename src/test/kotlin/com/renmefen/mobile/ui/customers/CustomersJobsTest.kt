package com.renmefen.mobile.ui.customers

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les jobs du module Clients, menés depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CustomersJobsTest {
    private val server = StandIn.shared.also { it.reset() }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun dump() = rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices
        .forEach { println(rule.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString(maxDepth = 80)) }

    @get:Rule(order = 2)
    val onFail = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, d: org.junit.runner.Description?) { runCatching { dump() }; println(server.log) }
    }

    private val durand get() = server.find("customers", "code", "C0001")!!

    @Suppress("UNCHECKED_CAST")
    private fun rows(key: String) = durand[key] as List<Map<String, Any?>>

    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    private fun type(label: String, text: String) {
        ui.waitFor(label)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    private fun reveal(text: String) =
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    /** L'icône décrite par [description] la plus haute à l'écran (celle de la barre du haut). */
    private fun topMost(description: String) {
        val bar = rule.onNode(hasContentDescription("Supprimer le client")).fetchSemanticsNode().boundsInRoot.center.y
        val n = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().minBy { Math.abs(it.boundsInRoot.center.y - bar) }
        rule.onNode(androidx.compose.ui.test.SemanticsMatcher("node ${n.id}") { it.id == n.id }).performClick()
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
        rule.onNode(hasContentDescription("Nouveau client")).performClick()
        ui.waitFor("Raison sociale")
        ui.click("Enregistrer")
        ui.waitFor("La raison sociale est obligatoire.", substring = true)
        assertEquals(2, server.table("customers").size)
        type("Raison sociale", "Atelier Morel")
        ui.click("Enregistrer")
        waitServer { server.find("customers", "name", "Atelier Morel") != null }
        ui.waitFor("C0003", substring = true)
    }

    @Test
    fun opensACustomerWithItsBlocksAndTabs() {
        openDurand()
        ui.waitFor("SIRET 73282932000074 · TVA FR44732829320")
        ui.waitFor("Jean Durand")
        reveal("COMPTES BANCAIRES")
        ui.waitFor("FR76 •••• 1234 · AGRIFRPP · par défaut")
        reveal("Documents (1)")
        ui.click("Appels d'offres", substring = true)
        ui.waitFor("Rénovation école Jaurès", substring = true)
    }

    @Test
    fun editsThenDeletesACustomer() {
        openDurand()
        topMost("Modifier")
        ui.waitFor("Modifier le client")
        rule.onAllNodes(hasSetTextAction() and hasText("0472000001")).onFirst().performTextClearance()
        type("Téléphone", "0472999999")
        ui.click("Enregistrer")
        waitServer { durand["phone"] == "0472999999" }
        rule.onNode(hasContentDescription("Supprimer le client")).performClick()
        ui.click("Confirmer")
        waitServer { server.find("customers", "code", "C0001") == null }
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
        rule.onAllNodes(hasContentDescription("Épingler"))[1].performClick()
        waitServer { rows("customer_notes").single { it["title"] == "Relance devis" }["is_pinned"] == true }
    }

    @Test
    fun attachesAGroupAndReadsCommercialTermsAndPurchases() {
        openDurand()
        reveal("+ Rattacher")
        ui.click("+ Rattacher")
        ui.click("Grands comptes")
        waitServer { rows("groups").map { it["name"] } == listOf("Grands comptes") }
        reveal("CONDITIONS ET ACHATS")
        ui.waitFor("Achats : 3 facture(s)", substring = true)
        ui.waitFor("paiement à 30 j · virement", substring = true)
    }

    @Test
    fun emailsTheCustomer() {
        openDurand()
        ui.click("Envoyer un e-mail")
        ui.waitFor("Envoyer un mail")
        type("Objet", "Planning des travaux")
        type("Message", "Bonjour, voici le planning.")
        ui.click("Envoyer")
        waitServer { server.table("sent_emails").size == 1 }
        val mail = server.table("sent_emails").single()
        assertEquals("Planning des travaux", mail["subject"])
        assertEquals("Bonjour, voici le planning.", mail["body"])
    }
}
