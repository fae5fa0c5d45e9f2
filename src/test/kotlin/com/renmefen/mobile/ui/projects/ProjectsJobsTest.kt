/*
 * Runs the Projects module's jobs end to end through AppDriver against the shared StandIn, then
 * checks the PRJ-0001 row it holds. mairie looks that row up again on each access, and rows reads
 * one of its nested lists. The helpers cover what AppDriver does not: iconBeside clicks an
 * unlabelled icon by its position on a row, type waits and advances the main clock around text
 * input, reach scrolls every lazy list until a text shows, and waitServer polls a condition on the
 * StandIn. Where Robolectric offers no camera, picker or measurable dialog, tests call
 * ProjectRepository with the signed-in session instead.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.content.Intent
import androidx.core.content.FileProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Les jobs du module Projets, menés depuis le démarrage de l'app contre le stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProjectsJobsTest {
    /**
     * Reset runs when each test instance is built, before any test inserts or edits rows.
     */
    private val server = StandIn.shared.also { it.reset() }

    /**
     * The lower order makes the compose rule wrap the onFail rule, which has order 2.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val ui = AppDriver(rule)
    @get:Rule(order = 2) val onFail = ui.dumpOnFailure

    /**
     * This is a getter, so each read finds the current row, and !! fails the test if the project
     * is missing.
     */
    private val mairie get() = server.find("projects", "code", "PRJ-0001")!!

    /**
     * Casts a nested value of the project row to a list of maps without a check. Tests that append
     * to it cast it again to MutableList.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(key: String) = mairie[key] as List<Map<String, Any?>>


    /** Icône sans libellé sur la ligne de [anchor] (libellé ou description), la [n]-ième en partant de la droite. */
    private fun iconBeside(anchor: String, n: Int = 0, substring: Boolean = false) {
        // Waits for idle first, so that the bounds read below come from the settled layout.
        rule.waitForIdle()
        // The anchor is the first node whose text or content description matches.
        val a = rule.onAllNodes(hasText(anchor, substring) or hasContentDescription(anchor)).fetchSemanticsNodes().first().boundsInRoot
        // The candidates are clickable nodes that have neither text nor description and whose
        // vertical centre lies within 40 px of the anchor's. They are sorted right to left, so n =
        // 0 is the rightmost icon and n = 1 the one just to its left; an index past the end
        // throws.
        val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { Math.abs(it.boundsInRoot.center.y - a.center.y) < 40f && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config }
            .sortedByDescending { it.boundsInRoot.left }[n]
        // The chosen node has no text to match on, so it is found again by its semantics id.
        rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        ui.waitFor(label)
        // Half a second of clock time lets the field appear before the lookup. After the input, a
        // further second lets clock-driven work started by the typing run before the next step.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        // The field is found among editable nodes by its label, taking the first match.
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

    /**
     * Polls a condition on the StandIn's state for up to 10 s.
     */
    private fun waitServer(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    /** Amène [text] à l'écran dans la liste qui le porte, puis l'appuie. */
    private fun reach(text: String) {
        rule.waitUntil(15_000) {
            val lists = rule.onAllNodes(hasScrollToIndexAction())
            // Tries to scroll every lazy list to the text, ignoring the lists that do not hold it.
            lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text)) } }
            rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
        ui.click(text)
    }

    @Test
    fun listsSearchesAndShowsArchivedProjects() {
        ui.start()
        ui.openFromMore("Projets")
        // The default list counts 2 projects. The archived toggle brings the total to 3, and
        // searching "gare" then narrows it to the archived project.
        ui.waitFor("2 sur 2 projets")
        ui.click("Archivés")
        ui.waitFor("3 sur 3 projets")
        type("Rechercher un projet…", "gare")
        ui.waitFor("1 sur 1 projets")
        ui.waitFor("PRJ-0003 · Ancien chantier gare", substring = true)
    }

    @Test
    fun filtersProjectsByStatusManagerAndCustomer() {
        ui.start()
        ui.openFromMore("Projets")
        ui.waitFor("2 sur 2 projets")
        // The draft chip counts 1 and leaves only PRJ-0002, and a second click on it removes the
        // filter.
        ui.click("Brouillon 1")
        ui.waitFor("1 sur 1 projets")
        ui.waitFor("PRJ-0002 · Extension entrepôt", substring = true)
        ui.click("Brouillon 1")
        ui.waitFor("2 sur 2 projets")
        ui.click("Mes projets")
        ui.waitFor("1 sur 1 projets")
        ui.click("Projets de ce client")
        ui.waitFor("Durand Bâtiment ✕")
        // Sans « Mes projets », le client seul filtre : l'entrepôt (sans client) reste écarté.
        ui.click("Mes projets")
        ui.waitFor("1 sur 1 projets")
        ui.waitFor("PRJ-0001 · Rénovation mairie", substring = true)
    }

    /**
     * Gives the top edge of the first node containing the text, in root coordinates; a smaller
     * value means higher on screen.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun sortsProjectsByProgressAndLoadsTheNextPage() {
        // Adds 29 projects at 50 % progress, coded PRJ-1000 to PRJ-1028, for 31 projects in all.
        repeat(29) { i -> server.insert("projects", mapOf("code" to "PRJ-1%03d".format(i), "name" to "Chantier $i", "status" to "active", "progress" to 50)) }
        ui.start()
        ui.openFromMore("Projets")
        ui.waitFor("PRJ-0002 · Extension entrepôt", substring = true)
        // In the default order the PRJ-0001 row sits above PRJ-0002.
        assertTrue(top("PRJ-0001 · Rénovation mairie") < top("PRJ-0002 · Extension entrepôt"))
        rule.onNode(hasContentDescription("Trier")).performClick()
        ui.click("Avancement")
        // Avancement croissant : l'entrepôt (0 %) passe avant la mairie (40 %), les chantiers (50 %) ensuite. La liste
        // garde sa ligne de tête à l'écran quand l'ordre change : on remonte en haut pour lire l'ordre.
        rule.waitUntil(10_000) {
            // runCatching turns a scroll or lookup failure during recomposition into false, so the
            // wait tries again.
            runCatching {
                rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
                top("PRJ-0002 · Extension entrepôt") < top("PRJ-0001 · Rénovation mairie")
            }.getOrDefault(false)
        }
        reach("Charger plus")
        // Le 31e projet vient de la page 2.
        ui.waitFor("PRJ-1028 · Chantier 28", substring = true)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun createsAProjectAndOpensIt() {
        ui.start()
        ui.openFromMore("Projets")
        ui.waitFor("PRJ-0001 · Rénovation mairie", substring = true)
        // The create action is the rightmost unlabelled icon on the row of the "Projets" title.
        iconBeside("Projets")
        type("Nom du projet", "Réfection école")
        ui.click("Créer")
        waitServer { server.find("projects", "name", "Réfection école") != null }
        // The new project takes the next code, PRJ-0004, after the three existing ones.
        ui.waitFor("PRJ-0004", substring = true)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun addsAndCompletesMilestonesAndAddsALot() {
        ui.start()
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        reach("Ajouter un jalon")
        type("Nom", "Réception des travaux")
        type("Échéance (AAAA-MM-JJ)", "2027-03-31")
        ui.click("Valider")
        // The due date is stored exactly as typed in the form's format.
        waitServer { rows("milestones").any { it["name"] == "Réception des travaux" && it["due_date"] == "2027-03-31" } }
        ui.waitFor("Réception des travaux")
        reach("Marquer le jalon comme terminé")
        ui.click("Valider")
        // The button reached is the first listed milestone's, and the check reads the first stored
        // milestone.
        waitServer { rows("milestones")[0]["done"] == true }
        reach("Ajouter un lot")
        type("Code", "L2")
        type("Nom", "Façades")
        ui.click("Valider")
        waitServer { rows("lots").any { it["code"] == "L2" && it["name"] == "Façades" } }
    }

    @Test
    fun opensAProjectSetsProgressLinksADocumentAndArchivesIt() {
        server.insert("documents", mapOf("id" to 41L, "uuid" to "d0000000-0000-4000-8000-000000000041", "number" to "DEV-2026-041", "type" to "quote", "total_ht" to 1200.0))
        openMairie()
        ui.click("40 %")
        // The progress slider is driven through its SetProgress semantics action with the value
        // 60.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        ui.click("Valider")
        // progress may come back as any Number, so it is compared as an Int.
        waitServer { (mairie["progress"] as Number).toInt() == 60 }
        ui.click("Lier un document")
        type("Rechercher un devis, une facture…", "DEV")
        ui.click("DEV-2026-041", substring = true)
        waitServer { rows("documents").singleOrNull()?.get("number") == "DEV-2026-041" }
        // Opens the overflow menu, which is the rightmost unlabelled icon on the back button's
        // row.
        iconBeside("Retour")
        ui.click("Archiver", substring = true)
        ui.click("Confirmer")
        waitServer { mairie["archived_at"] != null }
    }

    /**
     * This is a getter, so each use builds a repository from the current session. !! requires a
     * signed-in app, which is why ui.start() comes before the first use.
     */
    private val repo get() = ProjectRepository(ui.app.authRepository.session!!)
    /**
     * The uuid of PRJ-0001 that the repository calls below use.
     */
    private val mairieUuid = "b0c1d2e3-f4a5-4b60-8c1d-000000000001"

    @Test
    fun addsAMemberAndUnlinksADocument() {
        // User 5 is inserted with no permissions, so that the member search can find this user.
        server.insert("users", mapOf("id" to 5L, "first_name" to "Luc", "last_name" to "Petit", "email" to "luc@demo.test", "permissions" to emptyList<String>()))
        (rows("documents") as MutableList).add(mapOf("uuid" to "d0000000-0000-4000-8000-000000000042", "id" to 42L, "number" to "FAC-2026-042", "type" to "invoice"))
        openMairie()
        reach("Ajouter un membre")
        type("Rechercher un utilisateur…", "Luc")
        ui.click("Luc Petit", substring = true)
        waitServer { rows("members").any { it["name"] == "Luc Petit" && it["role"] == "member" } }
        // The invoice row is scrolled into view so that iconBeside can find the unlabelled detach
        // icon on the same line.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("FAC-2026-042", substring = true))
        iconBeside("FAC-2026-042", substring = true)
        ui.waitFor("Détacher FAC-2026-042 ?")
        ui.click("Valider")
        // Detaching the invoice, the only linked document, leaves the list empty.
        waitServer { rows("documents").isEmpty() }
    }

    @Test
    fun opensTheProjectPdfAndItsConversation() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        openMairie()
        iconBeside("Retour")
        ui.click("PDF")
        lateinit var shown: Intent
        // Keeps the first activity intent that the PDF action starts, as seen by the shadow
        // application.
        rule.waitUntil(10_000) { shadowOf(ui.app).nextStartedActivity?.also { shown = it } != null }
        assertEquals("application/pdf", shown.type)
        // The part of the Uri's path after "cache/" locates the written file inside cacheDir.
        val file = java.io.File(ui.app.cacheDir, shown.data!!.path!!.substringAfterLast("cache/"))
        assertEquals("%PDF-1.4 PRJ-0001 Rénovation mairie", file.readText())
        // The conversation icon is the second unlabelled icon from the right on that row, and
        // opening it posts the linked-project request.
        iconBeside("Retour", 1)
        waitServer { server.log.any { it.startsWith("POST /api/v1/mobile/messaging/linked/project/") } }
        ui.waitFor("Rénovation mairie")
    }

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
        // Submit moves both entries to submitted, and Approve then approves one of them.
        waitServer { rows("time_entries").count { it["status"] == "submitted" } == 2 }
        ui.click("Approuver")
        waitServer { rows("time_entries").count { it["status"] == "approved" } == 1 }
        rule.onNode(hasContentDescription("Sélection")).performClick()
        // In selection mode, the first toggle picks one more entry, so the approved count goes
        // from 1 to 2 and the message reports one.
        ui.waitFor("Relevés toiture", substring = true)
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNode(hasContentDescription("Approuver la sélection")).performClick()
        waitServer { rows("time_entries").count { it["status"] == "approved" } == 2 }
        ui.waitFor("1 saisie(s) approuvée(s).")
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun rejectsDeletesCreatesAndEditsTimeEntries() {
        ui.start()
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        ui.click("Temps")
        reach("Rejeter")
        type("Motif", "Heures en double")
        // The dialog's confirm button is the last clickable "Rejeter"; the first one is the row
        // action that opened the dialog.
        rule.onAllNodes(hasText("Rejeter") and hasClickAction()).onLast().performClick()
        waitServer { rows("time_entries")[0]["status"] == "rejected" && rows("time_entries")[0]["rejection_note"] == "Heures en double" }
        ui.waitFor("Motif : Heures en double")
        ui.click("Supprimer")
        waitServer { rows("time_entries").isEmpty() }
        ui.click("Nouvelle saisie")
        type("Heures", "2")
        type("Description", "Pose gouttières")
        ui.click("Enregistrer")
        waitServer { rows("time_entries").any { it["description"] == "Pose gouttières" } }
        ui.click("Modifier")
        // The edit form shows the hours as 2.0, which is cleared first. Typing 2,5 with a comma is
        // then stored as 2.5.
        rule.onAllNodes(hasSetTextAction() and hasText("2.0")).onFirst().performTextClearance()
        type("Heures", "2,5")
        ui.click("Enregistrer")
        waitServer { rows("time_entries").single()["hours"] == 2.5 }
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
    fun validatesAndRefusesBookedMaterial() {
        (rows("materials") as MutableList).add(mapOf("id" to 2L, "label" to "Échafaudage", "quantity" to 20, "unit" to "m²", "status" to "pending"))
        openMairie()
        ui.click("Matériel")
        ui.waitFor("Échafaudage")
        // After "Tout valider" only the first material counts as validated, and the second stays
        // pending for "Refuser".
        ui.click("Tout valider")
        waitServer { rows("materials")[0]["status"] == "validated" }
        ui.waitFor("Imputation validée.")
        // La liste rechargée n'offre plus que la ligne encore à valider.
        ui.waitFor("Validé (1)")
        ui.click("Refuser")
        waitServer { rows("materials")[1]["status"] == "rejected" }
        ui.waitFor("Refusé (1)")
    }

    @Test
    fun showsTheAgendaByDayAndAnAppointmentsAttachments() {
        // Le rendez-vous, dans trois jours : ni « Aujourd'hui » ni passé, quel que soit le jour du test.
        val day = LocalDate.now(ZoneId.of("Europe/Paris")).plusDays(3)
        (rows("events")[0] as MutableMap<String, Any?>).putAll(mapOf("start_at" to "${day}T09:00:00+01:00", "end_at" to "${day}T10:00:00+01:00"))
        openMairie()
        ui.click("Agenda")
        // The agenda heads each day in dd/MM/yyyy form, so the heading for the event's date must
        // appear.
        ui.waitFor(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        ui.click("Réunion de chantier", substring = true)
        // La fiche du rendez-vous lit ses pièces jointes sous l'id de l'évènement (« event_1 » → 1).
        waitServer { server.log.any { it.endsWith("/agenda-events/1/attachments") } }
        ui.waitFor("Pièces jointes", substring = true)
    }

    @Test
    fun plansAnAppointmentAndShowsItsAttachment() {
        openMairie()
        ui.click("Agenda")
        ui.click("Planifier un rendez-vous")
        type("Titre", "Visite du bureau de contrôle")
        type("Début (AAAA-MM-JJ HH:MM)", "2026-12-22 14:00")
        type("Lieu", "Toiture")
        ui.click("Enregistrer")
        // start_at is stored exactly as typed, with a space between date and time.
        waitServer { rows("events").any { it["title"] == "Visite du bureau de contrôle" && it["start_at"] == "2026-12-22 14:00" } }
        ui.waitFor("22/12/2026")
        // La pièce jointe vient du sélecteur de fichiers, absent sous Robolectric : l'envoi passe par le dépôt de l'app.
        val eventId = (rows("events").last()["id"] as Number).toLong()
        runBlocking { repo.addAgendaAttachment(mairieUuid, eventId, UploadFile("file", "plan.pdf", "%PDF".toByteArray(), "application/pdf")) }
        ui.click("Visite du bureau de contrôle", substring = true)
        ui.waitFor("Pièces jointes (1)")
    }

    @Test
    fun showsThePaymentScheduleAndMarksAnInstalmentPaid() {
        openMairie()
        ui.click("Échéancier")
        ui.waitFor("Reste HT")
        ui.click("Payer")
        ui.click("Confirmer")
        // "Payer" followed by "Confirmer" marks the first instalment paid.
        waitServer { rows("schedules")[0]["status"] == "paid" }
        ui.waitFor("Échéance marquée payée.")
    }

    @Test
    fun editsTheProjectFromItsForm() {
        openMairie()
        iconBeside("Retour")
        ui.click("Edit")
        ui.waitFor("Modifier le projet")
        // The name field is found by its current value and cleared, so that type() can then find
        // it by its label.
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
        // comments may be absent before the first comment exists, so the safe cast yields null
        // until there is one.
        waitServer { (rows("tasks")[0]["comments"] as? List<*>)?.size == 1 }
        ui.waitFor("Tuiles stockées sur palette")
        ui.click("En cours")
        waitServer { rows("tasks")[0]["status"] == "in_progress" }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun editsATaskFromItsSheet() {
        ui.start()
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        reach("Dépose des tuiles")
        rule.onNode(hasContentDescription("Modifier")).performClick()
        rule.onAllNodes(hasSetTextAction() and hasText("Dépose des tuiles")).onFirst().performTextClearance()
        type("Titre", "Dépose et tri des tuiles")
        type("Échéance (AAAA-MM-JJ)", "2027-01-08")
        ui.click("Enregistrer")
        waitServer { rows("tasks")[0]["title"] == "Dépose et tri des tuiles" }
        ui.waitFor("Tâche mise à jour.")
    }

    @Test
    fun addsAndRemovesATaskPhoto() {
        ui.start()
        // La photo vient de l'appareil photo, absent sous Robolectric : l'envoi passe par le dépôt de l'app.
        val taskId = (rows("tasks")[0]["id"] as Number).toLong()
        // The file is uploaded to the first task before its sheet opens, so the sheet has exactly
        // one file to remove.
        runBlocking { repo.uploadTaskMedia(mairieUuid, taskId, UploadFile("file", "tuiles.jpg", byteArrayOf(-1, -40, -1, -32), "image/jpeg")) }
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        ui.waitFor("1/2 tâche(s) terminée(s)", substring = true)
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Dépose des tuiles", substring = true))
        ui.click("Dépose des tuiles", substring = true)
        ui.waitFor("PHOTOS ET FICHIERS")
        rule.onNode(hasContentDescription("Retirer le fichier")).performClick()
        ui.click("Supprimer")
        waitServer { (rows("tasks")[0]["media"] as List<*>).isEmpty() }
        ui.waitFor("Aucun fichier sur cette tâche.")
    }

    /** Chevron de la carte, une fois la carte de nouveau déplaçable et sa colonne amenée à l'écran. */
    private fun move(label: String) {
        // Both lookups require isEnabled, so a disabled chevron with the same description is never
        // clicked.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription(label) and isEnabled()).performScrollTo().performClick()
    }

    @Test
    fun movesATaskAlongTheKanban() {
        openMairie()
        reach("Kanban")
        move("Avancer vers « En cours »")
        // Each click moves the first task one column along: first to in_progress, then to review.
        waitServer { rows("tasks")[0]["status"] == "in_progress" }
        move("Avancer vers « En révision »")
        waitServer { rows("tasks")[0]["status"] == "review" }
    }

    @Test
    fun recordsEditsAndDeletesAnExpenseFromItsScreen() {
        openMairie()
        ui.click("Dépenses")
        ui.click("Nouvelle dépense")
        ui.click("Choisir un type…")
        ui.click("Repas")
        // The amount field is found by its 0.00 placeholder. 18,50 is stored as 18.5, and "Repas"
        // is stored as expense type 2.
        type("0.00", "18,50")
        type("Détails…", "Déjeuner équipe")
        ui.click("Enregistrer")
        waitServer { rows("expenses").any { it["amount"] == 18.5 && it["expense_type_id"] == 2L && it["description"] == "Déjeuner équipe" } }
        ui.click("Déjeuner équipe", substring = true)
        // In edit mode the amount shows 18.5, and it is replaced entirely by 21.
        rule.onAllNodes(hasSetTextAction() and hasText("18.5")).onFirst().performTextReplacement("21")
        ui.click("Enregistrer")
        waitServer { (rows("expenses").single()["amount"] as Number).toDouble() == 21.0 }
        ui.waitFor("Dépense mise à jour.")
        ui.click("Déjeuner équipe", substring = true)
        ui.click("Supprimer la dépense")
        waitServer { rows("expenses").isEmpty() }
    }

    @Test
    fun anExpenseWithoutTypeOrWithANilAmountIsRefused() {
        openMairie()
        ui.click("Dépenses")
        ui.click("Nouvelle dépense")
        ui.click("Enregistrer")
        ui.waitFor("Choisissez un type de dépense.")
        ui.click("Choisir un type…")
        ui.click("Carburant")
        // With a type chosen, an amount of 0 is refused and no expense row is stored.
        type("0.00", "0")
        ui.click("Enregistrer")
        ui.waitFor("Le montant doit être positif.")
        assertTrue(rows("expenses").isEmpty())
    }

    @Test
    fun aMaterialTheServerRefusesShowsItsMessage() {
        openMairie()
        ui.click("Matériel")
        ui.click("Imputer du matériel")
        type("Désignation", "Groupe électrogène")
        // The quantity field starts at 1; it is cleared and set to 0, which is refused, so only
        // the existing material remains.
        rule.onAllNodes(hasSetTextAction() and hasText("1")).onFirst().performTextClearance()
        type("Quantité", "0")
        ui.click("Imputer")
        ui.waitFor("Libellé et quantité sont obligatoires.")
        assertEquals(1, rows("materials").size)
    }

    @Test
    fun actionsTheProjectDoesNotAllowAreHidden() {
        // Writes the permission map into the project row before the app loads it, so archive,
        // delete and task creation are not offered.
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
        // Expense type 1 comes back named "Carburant", and the response totals reflect this single
        // 42.5 expense.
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

    @Test
    @Config(qualifiers = "xhdpi")
    fun aMilestoneWithoutANameIsRefusedWithTheServersMessage() {
        ui.start()
        ui.openFromMore("Projets")
        ui.click("PRJ-0001 · Rénovation mairie", substring = true)
        reach("Ajouter un jalon")
        ui.click("Valider")
        // Each poll scrolls the first list back to the top, where the error message shows, and
        // succeeds once any node holds that message.
        rule.waitUntil(15_000) {
            runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0) }
            rule.onAllNodes(hasText("Le nom est obligatoire.")).fetchSemanticsNodes().isNotEmpty()
        }
        // Only the milestone present after reset remains.
        assertEquals(1, rows("milestones").size)
    }
}
