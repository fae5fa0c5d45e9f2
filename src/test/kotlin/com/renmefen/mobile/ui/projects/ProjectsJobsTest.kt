package com.renmefen.mobile.ui.projects

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.mobile.data.UploadFile
import com.renmefen.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Les jobs du module Projets, menés depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProjectsJobsTest {
    private val server = StandIn.shared.also { it.reset() }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 2)
    val onFail = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, d: org.junit.runner.Description?) { runCatching { dump() }; println(server.log) }
    }
    private val ui = AppDriver(rule)

    private val mairie get() = server.find("projects", "code", "PRJ-0001")!!

    @Suppress("UNCHECKED_CAST")
    private fun rows(key: String) = mairie[key] as List<Map<String, Any?>>

    private fun dump() = rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices
        .forEach { println(rule.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString(maxDepth = 80)) }

    /** Icône sans libellé sur la ligne de [anchor] (libellé ou description), la [n]-ième en partant de la droite. */
    private fun iconBeside(anchor: String, n: Int = 0) {
        rule.waitForIdle()
        val a = rule.onAllNodes(hasText(anchor) or hasContentDescription(anchor)).fetchSemanticsNodes().first().boundsInRoot
        val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { Math.abs(it.boundsInRoot.center.y - a.center.y) < 40f && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config }
            .sortedByDescending { it.boundsInRoot.left }[n]
        rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        ui.waitFor(label)
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    private fun openMairie() {
        ui.start()
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        ui.waitFor("1/2 tâche(s) terminée(s)", substring = true)
    }

    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    @Test
    fun listsSearchesAndShowsArchivedProjects() {
        ui.start()
        ui.openFromMore("Projets")
        ui.waitFor("2 sur 2 projets")
        ui.click("Archivés")
        ui.waitFor("3 sur 3 projets")
        type("Rechercher un projet…", "gare")
        ui.waitFor("1 sur 1 projets")
        ui.waitFor("PRJ-0003 · Ancien chantier gare", substring = true)
    }

    @Test
    fun opensAProjectSetsProgressLinksADocumentAndArchivesIt() {
        server.insert("documents", mapOf("id" to 41L, "uuid" to "d0000000-0000-4000-8000-000000000041", "number" to "DEV-2026-041", "type" to "quote", "total_ht" to 1200.0))
        openMairie()
        ui.click("40 %")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        ui.click("Valider")
        waitServer { (mairie["progress"] as Number).toInt() == 60 }
        ui.click("Lier un document")
        type("Rechercher un devis, une facture…", "DEV")
        ui.click("DEV-2026-041", substring = true)
        waitServer { rows("documents").singleOrNull()?.get("number") == "DEV-2026-041" }
        iconBeside("Retour")
        ui.click("Archiver", substring = true)
        ui.click("Confirmer")
        waitServer { mairie["archived_at"] != null }
    }

    private val repo get() = ProjectRepository(ui.app.authRepository.session!!)
    private val mairieUuid = "b0c1d2e3-f4a5-4b60-8c1d-000000000001"

    @Test
    fun tracksTimeSubmitsApprovesAndBulkApproves() {
        ui.start()
        // La saisie passe par un dialogue à champs, que Robolectric ne mesure pas : elle est faite par le dépôt de l'app.
        runBlocking { repo.createTimeEntry(mairieUuid, mapOf("date" to "2026-12-15", "hours" to 2.5, "description" to "Métrés façade")) }
        runBlocking { repo.createTimeEntry(mairieUuid, mapOf("date" to "2026-12-16", "hours" to 1.0, "description" to "Réunion")) }
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        ui.click("Temps")
        ui.waitFor("Métrés façade", substring = true)
        ui.click("Soumettre")
        waitServer { rows("time_entries").count { it["status"] == "submitted" } == 2 }
        ui.click("Approuver")
        waitServer { rows("time_entries").count { it["status"] == "approved" } == 1 }
        rule.onNode(hasContentDescription("Sélection")).performClick()
        ui.waitFor("Relevés toiture", substring = true)
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNode(hasContentDescription("Approuver la sélection")).performClick()
        waitServer { rows("time_entries").count { it["status"] == "approved" } == 2 }
        ui.waitFor("1 saisie(s) approuvée(s).")
    }

    @Test
    fun booksMaterialOnTheProject() {
        openMairie()
        ui.click("Matériel")
        ui.click("Imputer du matériel")
        type("Désignation", "Bétonnière")
        ui.click("Imputer")
        waitServer { rows("materials").any { it["label"] == "Bétonnière" && it["status"] == "pending" } }
        ui.waitFor("Bétonnière", substring = true)
    }

    @Test
    fun showsTheAgendaByDayAndAnAppointmentsAttachments() {
        openMairie()
        ui.click("Agenda")
        ui.waitFor("17/12/2026")
        ui.click("Réunion de chantier", substring = true)
        // La fiche du rendez-vous lit ses pièces jointes sous l'id de l'évènement (« event_1 » → 1).
        waitServer { server.log.any { it.endsWith("/agenda-events/1/attachments") } }
        ui.waitFor("Pièces jointes", substring = true)
    }

    @Test
    fun showsThePaymentScheduleAndMarksAnInstalmentPaid() {
        openMairie()
        ui.click("Échéancier")
        ui.waitFor("Reste HT")
        ui.click("Payer")
        ui.click("Confirmer")
        waitServer { rows("schedules")[0]["status"] == "paid" }
        ui.waitFor("Échéance marquée payée.")
    }

    @Test
    fun editsTheProjectFromItsForm() {
        openMairie()
        iconBeside("Retour")
        ui.click("Edit")
        ui.waitFor("Modifier le projet")
        rule.onAllNodes(hasSetTextAction() and hasText("Rénovation mairie")).onFirst().performTextClearance()
        type("Nom du projet", "Rénovation hôtel de ville")
        ui.click("Enregistrer")
        waitServer { mairie["name"] == "Rénovation hôtel de ville" }
    }

    @Test
    fun worksOnATaskCommentAndStatus() {
        openMairie()
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Dépose des tuiles", substring = true))
        ui.click("Dépose des tuiles", substring = true)
        type("Ajouter un commentaire…", "Tuiles stockées sur palette")
        rule.onNode(hasContentDescription("Envoyer")).performClick()
        waitServer { (rows("tasks")[0]["comments"] as? List<*>)?.size == 1 }
        ui.waitFor("Tuiles stockées sur palette")
        ui.click("En cours")
        waitServer { rows("tasks")[0]["status"] == "in_progress" }
    }

    @Test
    fun aMaterialTheServerRefusesShowsItsMessage() {
        openMairie()
        ui.click("Matériel")
        ui.click("Imputer du matériel")
        type("Désignation", "Groupe électrogène")
        rule.onAllNodes(hasSetTextAction() and hasText("1")).onFirst().performTextClearance()
        type("Quantité", "0")
        ui.click("Imputer")
        ui.waitFor("Libellé et quantité sont obligatoires.")
        assertEquals(1, rows("materials").size)
    }

    @Test
    fun actionsTheProjectDoesNotAllowAreHidden() {
        mairie["can"] = mapOf("archive" to false, "delete" to false, "tasks_create" to false)
        openMairie()
        iconBeside("Retour")
        ui.waitFor("Edit")
        assertTrue(rule.onAllNodes(hasText("Archiver")).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodes(hasText("Delete")).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodes(hasText("Ajouter une tâche")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun recordsAnExpenseWithItsReceiptPhoto() {
        ui.start()
        // La photo vient de l'appareil photo, absent sous Robolectric : l'envoi passe par le dépôt de l'app.
        val receipt = UploadFile("receipt", "ticket.jpg", byteArrayOf(-1, -40, -1, -32), "image/jpeg")
        val r = runBlocking { repo.createExpense(mairieUuid, 1L, "2026-12-15", 42.5, "Gasoil nacelle", true, receipt) }
        assertEquals(42.5, r.totals?.total)
        assertEquals("Carburant", r.expense?.type?.name)
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        ui.click("Dépenses")
        ui.waitFor("Gasoil nacelle", substring = true)
        ui.waitFor("1 dépense(s)")
        assertTrue(rows("expenses").single()["attachment"] != null)
    }
}
