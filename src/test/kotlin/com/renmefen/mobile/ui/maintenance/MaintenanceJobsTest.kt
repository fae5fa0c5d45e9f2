package com.renmefen.mobile.ui.maintenance

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les tâches du module Maintenance, menées depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MaintenanceJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, true)).fetchSemanticsNodes().isEmpty() }
    private fun confirm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /** Maintenance est un onglet ou une entrée de « Plus » : visible dans les deux cas depuis « Plus ». */
    private fun openMaintenance() {
        ui.start(); ui.click("Plus"); ui.click("Maintenance")
        ui.waitFor("Extincteurs siège Durand", substring = true, timeoutMs = 30_000)
    }

    private fun contract(n: Int) = server.find("maint_contracts", "reference", "MC-000$n")!!

    @Test fun listsAndSearchesContracts() {
        openMaintenance()
        ui.waitFor("Extincteurs siège Durand", substring = true)
        ui.waitFor("Portes coupe-feu entrepôt", substring = true)
        assertEquals(0, rule.onAllNodes(hasText("Alarme ancien dépôt", true)).fetchSemanticsNodes().size)
        ui.click("Brouillons", substring = true)
        gone("Extincteurs siège Durand")
        ui.click("Tous", substring = true)
        ui.click("Mes contrats")
        gone("Portes coupe-feu entrepôt")
        ui.waitFor("Extincteurs siège Durand", substring = true)
        ui.click("Mes contrats")
        ui.field("Rechercher (référence, nom, client, site)…").performTextInput("coupe-feu")
        gone("Extincteurs siège Durand")
        ui.waitFor("Portes coupe-feu entrepôt", substring = true)
    }

    // Règle : seules les actions de cycle de vie que le serveur autorise sont proposées (brouillon : activer).
    @Test fun aDraftContractOffersOnlyActivation() {
        openMaintenance()
        ui.click("Portes coupe-feu entrepôt", substring = true)
        ui.waitFor("Activer")
        assertEquals(0, rule.onAllNodes(hasText("Suspendre")).fetchSemanticsNodes().size)
        ui.click("Activer"); confirm("Activer")
        rule.waitUntil(10_000) { contract(2)["status"] == "active" }
        ui.waitFor("Suspendre")
    }

    @Test fun viewsAContractAndSuspendsIt() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        ui.click("Suspendre")
        ui.waitFor("Suspendre le contrat ?")
        confirm("Suspendre")
        rule.waitUntil(10_000) { contract(1)["status"] == "suspended" }
        ui.waitFor("Activer")
    }

    // Le passage s'ouvre depuis le contrat ; la saisie des points (ResultCard, hors build) passe par le dépôt de l'app.
    @Test fun carriesOutAnInspectionAndCompletesIt() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.click("Passage 1", substring = true)
        ui.waitFor("point(s) renseigné(s)", substring = true)
        rule.onAllNodes(hasText("Extincteur hall", true) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        ui.waitFor("Pression du manomètre")
        val repo = MaintenanceRepository(ui.signIn())
        val sched = "ad4e5f6a-7b8c-4d9e-8f0a-1b2c3d4e5f01"
        runBlocking {
            repo.updateResult(1, UpdateResultBody(status = "conform", observations = "RAS"))
            repo.updateResult(2, UpdateResultBody(status = "non_conform", correctiveActions = "Remplacer le scellé"))
            repo.completeInspection(sched)
            val done = repo.inspection(sched)
            assertEquals("completed", done.status)
            assertEquals(listOf("conform", "non_conform"), done.results!!.map { it.status })
        }
    }

    // Règle : un point obligatoire sans résultat empêche la clôture ; le message du serveur remonte.
    @Test fun anInspectionWithAMissingRequiredPointIsNotCompleted() {
        val repo = MaintenanceRepository(ui.signIn())
        val e = runCatching { runBlocking { repo.completeInspection("ad4e5f6a-7b8c-4d9e-8f0a-1b2c3d4e5f01") } }.exceptionOrNull()
        assertEquals("1 point(s) obligatoire(s) sans résultat.", e?.message)
        assertEquals("scheduled", server.find("maint_schedules", "passage_number", "1")!!["status"])
    }

    @Test fun restoresAnArchivedContract() {
        openMaintenance()
        ui.click("Archives")
        ui.waitFor("Alarme ancien dépôt")
        ui.click("Restaurer"); confirm("Restaurer")
        rule.waitUntil(10_000) { contract(3)["archived_at"] == null }
        ui.waitFor("Aucun rapport.")
    }

    // Scan : ML Kit et la boîte de saisie (champ dans une AlertDialog, jamais inactive sous Robolectric) restent hors
    // d'atteinte ; le code passe par le dépôt de l'app, puis l'élément s'ouvre depuis les éléments du contrat.
    @Test fun resolvesAScannedCodeAndViewsTheElement() {
        openMaintenance()
        ui.click("Extincteurs siège Durand", substring = true)
        ui.waitFor("Vérification annuelle des extincteurs")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("élément(s) sous contrat", true))
        ui.click("élément(s) sous contrat", substring = true)
        ui.click("Extincteur hall", substring = true)
        ui.waitFor("Extincteur CO2", substring = true)
        val repo = MaintenanceRepository(ui.signIn())
        val unknown = runCatching { runBlocking { repo.scan("EXT-999") } }.exceptionOrNull()
        assertEquals("Aucun élément pour ce code.", unknown?.message)
        assertEquals("Extincteur hall", runBlocking { repo.scan("EXT-001") }.element?.name)
    }
}
