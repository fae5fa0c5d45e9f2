/*
 * Exercises time tracking through the app: the user's own week, its lines, detected presences, the
 * week history, and the team review inbox. Each test first inserts rows into the StandIn tables
 * (ts_weeks, ts_entries, ts_suggestions, users, notifications) and then starts the app, so the
 * first load already sees them. It then acts through semantic clicks and waits either for text or
 * for a store row to change. In these tests, user 1 owns "my" weeks and user 2 is the colleague
 * Hugo Bernard. One test calls TimesheetRepository directly instead of going through the screens.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Suivi des heures : ma semaine, lignes, présences détectées, historique et validation d'équipe. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TimeJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)
    /**
     * Gives this week's Monday as an ISO yyyy-MM-dd string: on a Monday it is today, and on a
     * Sunday it is six days earlier. All rows seeded by these helpers use it by default.
     */
    private val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()

    /**
     * Fires OnClick through semantics on the first node with that description, which avoids
     * hit-testing, so a covered or off-screen icon still reacts.
     */
    private fun icon(desc: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(desc)).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }
    /**
     * Restricting the match to nodes inside a dialog and taking the last one avoids clicking a
     * screen button that carries the same label.
     */
    private fun inDialog(text: String) { ui.waitFor(text); rule.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick(); rule.waitForIdle() }
    /** Fait défiler la liste qui contient [text] jusqu'à lui, puis le touche. */
    private fun scrollClick(text: String) {
        // performScrollToNode fails on a list that lacks the target, so runCatching swallows that
        // for each list and only the list holding the text actually scrolls.
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(text)) }
        ui.click(text)
    }
    private fun until(check: () -> Boolean) = rule.waitUntil(15_000, check)
    /**
     * Ids are passed as Int literals but the Long parameters store them as Long values in the row.
     */
    private fun week(id: Long, user: Long, status: String, start: String = monday) =
        server.insert("ts_weeks", mapOf("id" to id, "user_id" to user, "week_start" to start, "status" to status))
    /**
     * Inserts an affaire line for this week's Monday without an id.
     */
    private fun entry(week: Long, hours: Double, label: String) =
        server.insert("ts_entries", mapOf("week_id" to week, "date" to monday, "hours" to hours, "entry_type" to "affaire", "label" to label))
    private fun colleague() = server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test"))
    /**
     * Builds a presence at affaire 7 (AFF-007) from 08:00 to 12:00 on Monday, with confidence 90
     * and the given suggested hours.
     */
    private fun detected(id: Long, user: Long, hours: Double) = server.insert("ts_suggestions", mapOf("id" to id, "user_id" to user,
        "date" to monday, "affaire_id" to 7L, "affaire_code" to "AFF-007", "affaire_name" to "Rénovation mairie",
        "arrived_at" to "${monday}T08:00", "left_at" to "${monday}T12:00", "suggested_hours" to hours, "confidence" to 90))

    @Test fun myWeekShowsItsLinesAndIsSubmitted() {
        week(100, 1, "draft"); entry(100, 7.5, "AFF-001 · Chantier Dupont")
        ui.start(); ui.click("Suivi des heures")
        // 7.5 hours is expected to be displayed as "7 h 30".
        ui.waitFor("AFF-001 · Chantier Dupont"); ui.waitFor("7 h 30", substring = true)
        // The confirmation is clicked inside the dialog because the screen also shows a submit
        // button.
        scrollClick("Soumettre la semaine"); inDialog("Soumettre")
        until { server.find("ts_weeks", "id", "100")!!["status"] == "submitted" }
        ui.waitFor("Soumise", substring = true)
    }

    @Test fun aDetectedPresenceIsAcceptedAndAnotherIgnored() {
        detected(1, 1, 4.0); detected(2, 1, 3.0)
        ui.start(); ui.click("Suivi des heures")
        ui.waitFor("Présences détectées")
        // The first "Ignorer" icon is expected to belong to suggestion 1, the 4 h presence; the
        // dialog's confirming button is labelled "Reject".
        icon("Ignorer"); inDialog("Reject")
        until { server.find("ts_suggestions", "id", "1")!!["status"] == "rejected" }
        // Only suggestion 2 remains, so the accepted line must carry its 3.0 hours for affaire 7.
        icon("Accepter"); ui.click("Ajouter à ma feuille")
        until { server.table("ts_entries").any { it["affaire_id"] == 7L && it["hours"] == 3.0 } }
    }

    @Test fun entersAnInternalLineThenChangesItsHours() {
        ui.start(); ui.click("Suivi des heures")
        icon("Ajouter une ligne")
        ui.click("Interne"); ui.click("4 h")
        // The description field is found by its label together with its set-text action.
        rule.onAllNodes(hasSetTextAction() and hasText("Description (optionnelle)")).onFirst().performTextInput("Réunion sécurité")
        rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().performClick()
        // Casting hours to Number accepts either an Int or a Double in the row; the new line must
        // be dated this week's Monday.
        until { server.table("ts_entries").any { it["description"] == "Réunion sécurité" && (it["hours"] as Number).toDouble() == 4.0 && it["date"] == monday } }
        ui.waitFor("Réunion sécurité", substring = true)
        ui.click("Réunion sécurité", substring = true); ui.waitFor("Modifier la ligne")
        ui.click("8 h"); rule.onAllNodes(hasText("Enregistrer") and hasClickAction()).onLast().performClick()
        until { server.table("ts_entries").any { it["description"] == "Réunion sécurité" && (it["hours"] as Number).toDouble() == 8.0 } }
        // A single row proves the edit changed the line in place instead of adding a second one.
        assertEquals(1, server.table("ts_entries").size)
    }

    @Test fun theHistoryListsPastWeeksAndOpensOne() {
        // The approved week starts two weeks before the current Monday.
        val start = LocalDate.parse(monday).minusWeeks(2).toString()
        week(90, 1, "approved", start)
        server.insert("ts_entries", mapOf("week_id" to 90L, "date" to start, "hours" to 8.0, "entry_type" to "internal", "label" to "Formation CACES"))
        ui.start(); ui.click("Suivi des heures")
        icon("Historique"); ui.waitFor("Historique des semaines")
        // The history row is located by the ISO start date it contains.
        ui.click(start, substring = true)
        ui.waitFor("Formation CACES")
    }

    // Les lignes prennent le statut de la semaine approuvée ; le message ne compte que les lignes d'affaire.
    @Test fun theManagerApprovesASubmittedWeekFromTheInbox() {
        colleague(); week(200, 2, "submitted"); entry(200, 35.0, "AFF-002 · Lycée")
        // The 2 h internal line is a draft, which is what makes "Brouillon" appear on the detail
        // screen.
        server.insert("ts_entries", mapOf("week_id" to 200L, "date" to monday, "hours" to 2.0, "entry_type" to "internal", "label" to "Réunion", "status" to "draft"))
        ui.start(); ui.openFromMore("Mon équipe")
        ui.waitFor("Hugo Bernard"); ui.waitFor("Semaine", substring = true)
        ui.click("Détail")
        ui.waitFor("AFF-002 · Lycée", substring = true); ui.waitFor("Brouillon")
        scrollClick("Approuver la semaine")
        until { server.find("ts_weeks", "id", "200")!!["status"] == "approved" }
        // Of the two lines, only the affaire line counts, which gives 1 in the message.
        ui.waitFor("Semaine approuvée · 1 ligne(s) d'heures d'affaire approuvée(s)")
        until { rule.onAllNodes(hasText("Brouillon")).fetchSemanticsNodes().isEmpty() }
    }

    // 12, 42 et 6 minutes font une heure, pas « 0 h 60 ».
    @Test fun aWeekOfMinutesTotalsAWholeHour() {
        colleague(); week(203, 2, "submitted")
        // The minutes of the three lines, 12, 42 and 6, add up to exactly 60.
        entry(203, 0.2, "AFF-004 · Piscine"); entry(203, 0.7, "AFF-004 · Piscine"); entry(203, 0.1, "AFF-004 · Piscine")
        ui.start(); ui.openFromMore("Mon équipe")
        ui.click("Détail")
        ui.waitFor("— 1 h —", substring = true)
    }

    @Test fun aWeekOpenedByItsIdFromANotificationIsReviewed() {
        colleague(); week(202, 2, "submitted"); entry(202, 8.0, "AFF-003 · Gymnase")
        // The deep link carries week_id=202, so tapping the notification must open that exact week
        // for review.
        server.insert("notifications", mapOf("channel" to "notification", "type" to "timesheets.week.submitted", "title" to "Semaine à valider",
            "body" to "Hugo Bernard", "is_read" to false, "deep_link" to "krm://timesheets?week_id=202"))
        ui.start()
        icon("Notifications"); ui.click("Semaine à valider")
        ui.waitFor("AFF-003 · Gymnase", substring = true)
        scrollClick("Approuver la semaine")
        until { server.find("ts_weeks", "id", "202")!!["status"] == "approved" }
    }

    // Les boîtes de dialogue de saisie de l'équipe ne deviennent pas inactives sous Robolectric : un niveau plus bas.
    @Test fun aTeamPresenceIsImportedWithItsHoursAndAWeekRefusedWithItsReason() = runBlocking {
        colleague(); detected(5, 2, 6.0); week(201, 2, "submitted"); entry(201, 20.0, "AFF-002 · Lycée")
        // runBlocking lets the test call the repository's suspend functions with the session
        // returned by ui.signIn().
        val repo = TimesheetRepository(ui.signIn())
        assertEquals(listOf("Hugo Bernard"), repo.teamPresences().presences!!.map { it.userName })
        // The hours given (6.5) override the 6.0 that was suggested, and the description is sent
        // with padding.
        repo.acceptTeamSuggestion(5, 6.5, "  Pose menuiseries ")
        // single throws unless exactly one line has the trimmed description.
        val made = server.table("ts_entries").single { it["description"] == "Pose menuiseries" }
        assertEquals(6.5, (made["hours"] as Number).toDouble(), 0.0)
        // The accepted presence must no longer be listed.
        assertEquals(true, repo.teamPresences().presences!!.isEmpty())
        repo.rejectWeek(201, "Heures du mardi à corriger")
        assertEquals("rejected", server.find("ts_weeks", "id", "201")!!["status"])
        assertEquals("Heures du mardi à corriger", server.find("ts_weeks", "id", "201")!!["review_comment"])
        // Week 201 must not appear in the team weeks with status submitted any more.
        assertEquals(true, repo.teamWeeks().weeks!!.none { it.id == 201L && it.status == "submitted" })
    }

    @Test fun aRefusedWeekShowsTheReasonAndIsSentAgain() {
        // The rejection reason is set on the inserted row before the app starts.
        week(100, 1, "rejected").also { it["review_comment"] = "Heures du mardi à corriger" }; entry(100, 7.0, "AFF-001 · Chantier Dupont")
        ui.start(); ui.click("Suivi des heures")
        // A rejected week offers "Renvoyer" rather than "Soumettre".
        scrollClick("Renvoyer la semaine")
        ui.waitFor("Heures du mardi à corriger", substring = true)
        inDialog("Soumettre")
        until { server.find("ts_weeks", "id", "100")!!["status"] == "submitted" }
    }

    @Test fun theInboxChipsListDecidedWeeksAndAllButDrafts() {
        // Weeks 203 (approved, current week), 204 (rejected, one week back) and 205 (draft, two
        // weeks back) belong to Hugo, and none of them is submitted.
        colleague(); week(203, 2, "approved")
        week(204, 2, "rejected", LocalDate.parse(monday).minusWeeks(1).toString())
        week(205, 2, "draft", LocalDate.parse(monday).minusWeeks(2).toString())
        ui.start(); ui.openFromMore("Mon équipe")
        ui.waitFor("Rien à valider")
        ui.click("Refusées"); ui.waitFor("FEUILLES REFUSÉES (1)")
        // The "Toutes" chip counts 2, the approved and rejected weeks, so the draft is left out.
        ui.click("Toutes"); ui.waitFor("FEUILLES DE TEMPS (2)")
    }
}
