package com.renmefen.mobile.ui.components

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.KrmApp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.EditLockState
import com.renmefen.mobile.data.OfflineOutbox

import com.renmefen.stubs.StandIn
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Edit-lock and outbox states, as the edit sheets and the outbox banner read them, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class KitStatesTest {
    private val server = StandIn.shared.also { it.reset() }
    /**
     * runBlocking makes the login finish before any test runs. resolve has to come before login,
     * and the !! fails at once if no session was produced.
     */
    private val session = runBlocking {
        val repo = ApplicationProvider.getApplicationContext<KrmApp>().authRepository
        repo.resolve("DEMO"); repo.login("camille@demo.test", "demo1234")
        repo.session!!
    }

    @Test
    fun aSecondEditorOfTheSameRecordReadsOnlyUntilTheFirstReleases() = runBlocking {
        val first = EditLockController(session, "customer", "c-1", "Client")
        val second = EditLockController(session, "customer", "c-1", "Client")
        first.acquire()
        second.acquire()
        assertTrue(first.isEditor && first.canSave)
        assertTrue(second.state is EditLockState.Reader)
        assertFalse(second.canSave)
        first.release()
        server.table("edit_locks").clear()
        second.acquire()
        assertTrue(second.isEditor)
    }

    @Test
    fun aSendThatFailsOnTheNetworkIsQueuedThenReplayedAndAConflictIsKept() = runBlocking {
        val path = "api/v1/mobile/notes"
        // The send lambda throws a NETWORK error, so sendOrQueue returns null and keeps exactly
        // one pending entry for this session.
        val queued = OfflineOutbox.sendOrQueue<Any>(session, "note", "Note", "POST", path, mapOf("title" to "Hors ligne")) {
            throw ApiException("NETWORK", "Pas de réseau")
        }
        assertNull(queued)
        assertEquals(1, OfflineOutbox.forSession(session).count { it.isPending })
        OfflineOutbox.replay(session)
        assertTrue(OfflineOutbox.forSession(session).none { it.isPending })
        assertEquals("Hors ligne", server.find("notes", "title", "Hors ligne")?.get("title"))
        val conflict = runCatching {
            // A 409 is not queued: sendOrQueue throws OutboxConflictException and keeps the entry
            // flagged as a conflict.
            OfflineOutbox.sendOrQueue<Any>(session, "note", "Note", "PATCH", "$path/1", mapOf("title" to "B")) {
                throw ApiException("CONFLICT", "Modifié ailleurs", status = 409)
            }
        }.exceptionOrNull()
        assertTrue(conflict is OfflineOutbox.OutboxConflictException)
        assertEquals(1, OfflineOutbox.forSession(session).count { it.isConflict })
    }
}
