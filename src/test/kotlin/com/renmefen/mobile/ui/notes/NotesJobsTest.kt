/*
 * Tests the personal-notes pane opened from the shell's quick access, and the work done on a
 * single note, against the shared StandIn. The first test goes entirely through the UI. Two others
 * call NotesRepository directly, using the session that ui.signIn() returns. The last test drives
 * a note's dialog under a config without a screen size, and answers the file picker through
 * Robolectric's activity shadow. The note helper inserts rows owned by user 1 that are neither
 * pinned nor archived, and gone waits up to 15 s for a text to disappear.
 */
package com.renmefen.mobile.ui.notes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.AppDriver
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Notes personnelles : le panneau ouvert depuis l'accès rapide du shell, et le travail autour d'une note. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NotesJobsTest {
    private val server = StandIn.shared.also { it.reset() }
    @get:Rule val rule = createEmptyComposeRule()
    private val ui = AppDriver(rule)

    /**
     * extra is added after the defaults, so a key given there, such as is_pinned or user_id,
     * replaces the default value.
     */
    private fun note(title: String, extra: Map<String, Any?> = emptyMap()) = server.insert("notes", mapOf("user_id" to 1L, "title" to title,
        "content" to "", "is_pinned" to false, "is_archived" to false, "updated_at" to "2026-12-15T10:00:00+01:00") + extra)
    /**
     * Starts the app, then triggers the first node described "Notes" through its semantics OnClick
     * action rather than a touch, and waits for idle. It returns what ui.start() returned, which
     * the last test uses to reach the activity.
     */
    private fun openPane() = ui.start().also {
        rule.onAllNodes(hasContentDescription("Notes")).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun thePaneSortsMyNotesIntoTabsAndSearchesThem() {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test"))
        note("Code portail chantier", mapOf("is_pinned" to true)); note("Ancien devis", mapOf("is_archived" to true)); note("Commander des gaines")
        val shared = note("Planning congés", mapOf("user_id" to 2L))
        // Sharing the note owned by user 2 with user 1 at read level is what places it under the
        // shared tab.
        server.insert("note_shares", mapOf("note_id" to shared["id"], "user_id" to 1L, "permission" to "read"))
        openPane()
        // The default tab shows only the user's own notes that are not archived: the pinned note
        // and the plain note appear, while the archived note and the one owned by user 2 do not.
        ui.waitFor("Code portail chantier"); ui.waitFor("Commander des gaines"); gone("Ancien devis"); gone("Planning congés")
        ui.click("Épinglées"); gone("Commander des gaines"); ui.waitFor("Code portail chantier")
        ui.click("Archivées"); ui.waitFor("Ancien devis"); gone("Code portail chantier")
        ui.click("Partagées"); ui.waitFor("Planning congés")
        ui.click("Mes notes"); ui.waitFor("Commander des gaines")
        // The search field is picked out as an editable node that shows its placeholder, taking
        // the first match.
        rule.onAllNodes(hasSetTextAction() and hasText("Rechercher une note…")).onFirst().performTextInput("gaines")
        gone("Code portail chantier"); ui.waitFor("Commander des gaines")
    }

    // La fiche d'une note est une boîte de dialogue qui ne devient pas inactive sous Robolectric : un niveau plus bas.
    @Test fun aNoteIsCreatedEditedPinnedArchivedAndDeleted() = runBlocking {
        val repo = NotesRepository(ui.signIn())
        // create returns null on failure, so !! stops the test at that point. made carries the id
        // and updatedAt that the later calls use.
        val made = repo.create("Commander des gaines", "ICTA 20", "#fef3c7")!!
        assertEquals(1L, server.find("notes", "title", "Commander des gaines")!!["user_id"])
        repo.update(made.id, "Commander des gaines ICTA", "ICTA 20 et 25", "#fef3c7", expectedUpdatedAt = made.updatedAt)
        assertEquals("ICTA 20 et 25", repo.show(made.id)!!.content)
        repo.pin(made.id, true)
        assertEquals(listOf("Commander des gaines ICTA"), repo.index("pinned").map { it.title })
        repo.archive(made.id, true)
        // Once archived, the note leaves the "mine" index. After delete it is in no index, so the
        // archived index is empty too.
        assertTrue(repo.index("mine").isEmpty())
        repo.delete(made.id)
        assertTrue(repo.index("archived").isEmpty())
    }

    // Partage, commentaires et liste de contrôle n'ont pas d'écran : le dépôt de l'app contre le stand-in.
    @Test fun aNoteIsSharedCommentedAndChecked() = runBlocking {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test"))
        // The stored id may come back as any Number, so it is converted to Long for the repository
        // calls.
        val id = (note("Réception lot 2")["id"] as Number).toLong()
        val repo = NotesRepository(ui.signIn())
        // single() fails unless the search returns exactly one user.
        val hugo = repo.searchUsers("hugo").single()
        val share = repo.addShare(id, hugo.id, "write")!!
        // The share is listed under the user's full name, which is built from the first and last
        // name inserted above.
        assertEquals(listOf("Hugo Bernard"), repo.shares(id).map { it.userName })
        repo.addComment(id, "Vu avec le client")
        assertEquals(listOf("Vu avec le client"), repo.comments(id).map { it.content })
        val item = repo.addChecklistItem(id, "Photos des réserves")!!
        repo.updateChecklistItem(id, item.id, isCompleted = true)
        assertTrue(repo.checklist(id).single().isCompleted)
        repo.removeShare(id, share.id)
        assertTrue(repo.shares(id).isEmpty())
    }

    // Sans taille d'écran, la fiche et ses champs deviennent inactifs sous Robolectric ; le fichier vient du sélecteur, auquel on répond.
    @Test @Config(qualifiers = "xhdpi")
    fun aNoteIsTickedCommentedSharedAndGivenAFileFromItsDialog() {
        server.insert("users", mapOf("id" to 2L, "first_name" to "Hugo", "last_name" to "Bernard", "email" to "hugo@demo.test"))
        val id = note("Réception lot 2")["id"]
        server.insert("note_checklist", mapOf("note_id" to id, "content" to "Photos des réserves", "is_completed" to false, "sort_order" to 0))
        server.insert("note_comments", mapOf("note_id" to id, "content" to "Vu avec le client", "user_id" to 1L))
        // until wraps waitUntil with the 15 s budget that this test uses throughout.
        fun until(check: () -> Boolean) = rule.waitUntil(15_000, check)
        // tap waits until a node carries the description, then scrolls it into view, clicks it,
        // and waits for idle before the next server check.
        fun tap(desc: String) {
            until { rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasContentDescription(desc)).performScrollTo().performClick(); rule.waitForIdle()
        }
        val app = openPane(); ui.click("Réception lot 2"); ui.waitFor("Vu avec le client")
        // Each tap is followed by a wait on the matching StandIn table, so the next step runs only
        // after the server holds the change.
        tap("À faire"); until { server.table("note_checklist").single()["is_completed"] == true }
        tap("Supprimer l'élément"); until { server.table("note_checklist").isEmpty() }
        tap("Supprimer le commentaire"); until { server.table("note_comments").isEmpty() }
        // Typing in the share field searches for users, and clicking the result shares the note
        // with user 2.
        ui.field("Partager avec").performScrollTo().performTextInput("hugo"); ui.click("Hugo Bernard")
        until { server.table("note_shares").singleOrNull()?.get("user_id") == 2L }
        // Sans réseau, le partage retiré revient avec le message d'erreur ; au retour du réseau, il se retire.
        ui.network(false); tap("Retirer le partage")
        ui.waitFor("réessayez", substring = true); ui.waitFor("Hugo Bernard · lecture")
        ui.network(true)
        // With the network back, the same button removes the share, and the table ends up empty.
        tap("Retirer le partage"); until { server.table("note_shares").isEmpty() }
        ui.click("Joindre un fichier")
        // The file is written into the app's cache dir so that a file Uri pointing to it can be
        // returned as the picker's result.
        val file = File(ui.app.cacheDir, "reserves.pdf").apply { writeText("%PDF-1.4") }
        // Answers the activity-for-result started by the attach button, with RESULT_OK and the
        // file Uri as its data, through the Robolectric shadow of the running activity.
        app.onActivity { a -> shadowOf(a).run { receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) } }
        ui.waitFor("reserves.pdf")
        // The stored attachment keeps the picked file's name.
        assertEquals("reserves.pdf", server.table("note_attachments").single()["filename"])
    }
}
