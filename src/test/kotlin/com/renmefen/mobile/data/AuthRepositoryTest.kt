/*
 * Checks AuthRepository against the StandIn server: when a session is written to SessionStore, how
 * codes are normalised, and that plain-HTTP instances are refused. Each test builds a fresh
 * repository on the application context. Fresh SessionStore instances read back what was actually
 * persisted.
 */
package com.renmefen.mobile.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The sign-in rules the start rests on: what is kept, and when the password may leave the device. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    /**
     * Reset on every test instance, so rows inserted by one test do not leak into another.
     */
    private val server = StandIn.shared.also { it.reset() }
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repo = AuthRepository(SessionStore(context))

    @Test
    fun aResolvedCodeIsKeptOnlyOnceTheLoginSucceeds() = runBlocking {
        // Surrounding spaces and lowercase are tolerated; the saved code below is uppercase.
        assertTrue(repo.resolve(" demo ") is AuthResult.Ok)
        // Resolving alone stores nothing.
        assertNull(SessionStore(context).load())
        val failed = repo.login("camille@demo.test", "wrong") as AuthResult.Err
        assertEquals("Identifiants invalides", failed.message)
        // A failed login leaves storage empty.
        assertNull(SessionStore(context).load())
        assertTrue(repo.login("camille@demo.test", "demo1234") is AuthResult.Ok)
        val saved = SessionStore(context).load()!!
        assertEquals("DEMO", saved.clientCode)
        assertEquals("camille@demo.test", saved.email)
        // A second repository restores the session from storage alone.
        assertTrue(AuthRepository(SessionStore(context)).restore() is AuthResult.Ok)
    }

    @Test
    fun aFailedSecondResolveLeavesNoInstanceToSignInTo() = runBlocking {
        assertTrue(repo.resolve("DEMO") is AuthResult.Ok)
        // A failed second resolve discards the instance resolved first.
        assertTrue(repo.resolve("NOPE") is AuthResult.Err)
        // Login then fails with NO_SESSION.
        assertEquals("NO_SESSION", (repo.login("camille@demo.test", "demo1234") as? AuthResult.Err)?.code)
        assertNull(SessionStore(context).load())
    }

    @Test
    fun anUnknownCodeGetsTheAppsOwnMessageWhenTheDirectoryGivesNone() = runBlocking {
        val err = repo.resolve("NOPE") as AuthResult.Err
        assertEquals("CODE_NOT_FOUND" to "Code inconnu", err.code to err.message)
    }

    @Test
    fun anInstanceOutsideHttpsIsRefusedBeforeAnyPassword() = runBlocking {
        // Adds a company whose base URL uses plain HTTP.
        server.insert("companies", mapOf("client_code" to "PLAIN", "tenant_uuid" to "t-plain", "base_url" to "http://erp.example.com"))
        // Both the code path and the dev-server path return INSECURE_INSTANCE, before any login is
        // tried.
        assertEquals("INSECURE_INSTANCE", (repo.resolve("PLAIN") as AuthResult.Err).code)
        assertEquals("INSECURE_INSTANCE", (repo.useDevServer("erp.example.com") as AuthResult.Err).code)
    }

    @Test
    fun aDevServerSessionTakesTheUsersTenantAtLogin() = runBlocking {
        // The dev-server path starts with no tenant; the tenant name is stored only after login.
        assertTrue(repo.useDevServer(server.url) is AuthResult.Ok)
        assertTrue(repo.login("camille@demo.test", "demo1234") is AuthResult.Ok)
        assertEquals("Démo BTP", SessionStore(context).load()?.tenantName)
    }
}
