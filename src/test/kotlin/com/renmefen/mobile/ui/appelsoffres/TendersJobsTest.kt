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
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TendersJobsTest {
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

    private val jaures get() = server.find("appels_offres", "code", "AO-1")!!

    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    private fun type(label: String, text: String) {
        ui.waitFor(label)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    /** Camille voit les affaires, donc le module Appels d'offres. */
    private fun start() {
        server.find("users", "email", "camille@demo.test")!!["permissions"] = listOf("affaires.view")
        ui.start()
        ui.openFromMore("Appels d'offres")
        ui.waitFor("AO-1 · Rénovation école Jaurès", substring = true)
    }

    private fun reveal(text: String) =
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    private fun openJaures() {
        start()
        ui.click("AO-1 · Rénovation école Jaurès", substring = true)
        ui.waitFor("Modifier l'en-tête")
    }

    @Test
    fun listsTendersByStatusTabMineAndSearch() {
        start()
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

    @Test
    fun createsATenderFromItsHeader() {
        start()
        rule.onNode(hasContentDescription("Créer")).performClick()
        type("Objet *", "Réhabilitation piscine")
        type("Date de remise (AAAA-MM-JJ)", "2027-02-10")
        ui.click("Créer")
        waitServer { server.find("appels_offres", "name", "Réhabilitation piscine") != null }
        assertEquals("draft", server.find("appels_offres", "name", "Réhabilitation piscine")!!["status"])
    }

    @Test
    fun movesATenderToQuoteThenWinsItIntoAnAffaire() {
        openJaures()
        ui.click("Devis")
        ui.click("Confirmer")
        waitServer { jaures["status"] == "devis" }
        reveal("Gagné")
        ui.click("Gagné")
        ui.waitFor("Une affaire sera ouverte.", substring = true)
        rule.onAllNodes(hasText("Gagné") and hasClickAction())[rule.onAllNodes(hasText("Gagné") and hasClickAction()).fetchSemanticsNodes().size - 1].performClick()
        waitServer { jaures["status"] == "gagne" }
        assertNotNull(server.find("affaires", "name", "Rénovation école Jaurès"))
    }

    @Test
    fun managesTheTenderTeam() {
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
        assertEquals("member", ((jaures["members"] as List<*>)[0] as Map<*, *>)["role"])
    }

    @Test
    fun addsAnObligationAndTicksOneDone() {
        openJaures()
        reveal("Nouvelle obligation")
        type("Nouvelle obligation", "Extrait Kbis")
        ui.click("Ajouter")
        waitServer { (jaures["obligations"] as List<*>).size == 2 }
        ui.waitFor("Extrait Kbis")
        reveal("Attestation URSSAF")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        waitServer { ((jaures["obligations"] as List<*>)[0] as Map<*, *>)["is_done"] == true }
    }
}
