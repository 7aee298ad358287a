/*
 * Drives AccessRepository with a real DataStore installation store and a scripted service that
 * answers access checks and registrations as each test sets. The tests cover how each check answer
 * maps to a state and to data deletion, and how registration trims and keeps the address and
 * reuses one installation identity. They also cover how the last state survives a restart while
 * offline.
 */
package it.veltera.camper.access

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import it.veltera.camper.access.AccessState.Approved
import it.veltera.camper.access.AccessState.AwaitingApproval
import it.veltera.camper.access.AccessState.AwaitingConfirmation
import it.veltera.camper.access.AccessState.NotRegistered
import it.veltera.camper.access.AccessState.Revoked
import it.veltera.camper.access.RegistrationOutcome.INVALID_ADDRESS
import it.veltera.camper.access.RegistrationOutcome.NO_CONNECTION
import it.veltera.camper.access.RegistrationOutcome.SENT
import it.veltera.camper.data.remote.AccessCheck
import it.veltera.camper.data.remote.ApiException
import it.veltera.camper.data.remote.AppApi
import it.veltera.camper.data.remote.FakeAppApi
import it.veltera.camper.data.remote.Installation
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// One DataStore per process: each test first sets the stored address it needs.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccessRepositoryTest {
    /**
     * Each call wraps the same process-wide DataStore, so values saved through one instance are
     * read by the next.
     */
    private fun newStore() = DataStoreInstallationStore(ApplicationProvider.getApplicationContext())
    private val api = ScriptedApi()

    /** checkAccess answers [check]; register records each call, then throws [registerFailure]. */
    private class ScriptedApi : AppApi by FakeAppApi() {
        var check: () -> AccessCheck = { AccessCheck.GRANTED }
        var registerFailure: IOException? = null
        val registered = mutableListOf<Pair<String, Installation>>()

        override suspend fun checkAccess() = check()

        override suspend fun register(email: String, installation: Installation) {
            registered += email to installation
            // The call is recorded before the failure is thrown, so failed attempts still show up
            // in registered.
            registerFailure?.let { throw it }
        }
    }

    @Test
    fun everyAnswerMapsToItsState() = runBlocking {
        val store = newStore().apply { setEmail(ANNA) }
        var answer: AccessCheck? = null
        // A null answer throws IOException, which simulates an unreachable service.
        api.check = { answer ?: throw IOException("offline") }
        val deletedAt = mutableListOf<AccessCheck?>()
        // The deletion callback records the answer that is current when it runs, which tells which
        // check triggered it.
        val access = AccessRepository(store, api) { deletedAt += answer }
        // Order matters here. The null step after GRANTED checks that a failure keeps Approved,
        // and UNKNOWN_INSTALLATION comes last because it forgets the address.
        listOf(
            AccessCheck.INSTALLATION_UNCONFIRMED to AwaitingConfirmation(ANNA),
            AccessCheck.USER_PENDING_APPROVAL to AwaitingApproval(ANNA),
            AccessCheck.GRANTED to Approved,
            null to Approved, // transport failure: the shown state stands
            AccessCheck.USER_REVOKED to Revoked,
            AccessCheck.UNKNOWN_INSTALLATION to NotRegistered,
        ).forEach { (check, expected) ->
            answer = check
            access.refresh()
            assertEquals("$check", expected, access.state.value)
        }
        // Only the revoked answer dropped the synced data; unregistered forgot the address.
        assertEquals(listOf(AccessCheck.USER_REVOKED), deletedAt)
        assertNull(store.email())
    }

    @Test
    fun registerStoresTrimmedAddressAndKeepsItOnFailure() = runBlocking {
        val store = newStore().apply { setEmail(null) }
        val access = AccessRepository(store, api) {}

        // Surrounding spaces and the newline are trimmed before the address is stored.
        assertEquals(SENT, access.register("  $ANNA \n"))
        assertEquals(ANNA, store.email())
        assertEquals(AwaitingConfirmation(ANNA), access.state.value)
        // A 422 maps to INVALID_ADDRESS, while a 500 or any IOException maps to NO_CONNECTION.
        listOf(ApiException(422) to INVALID_ADDRESS, ApiException(500) to NO_CONNECTION, IOException() to NO_CONNECTION)
            .forEach { (failure, outcome) ->
                api.registerFailure = failure
                assertEquals("$failure", outcome, access.register("bert@example.org"))
            }
        // Failed registrations for another address leave the stored one unchanged.
        assertEquals(ANNA, store.email())

        api.registerFailure = null
        // resendMail registers again with the stored address, not the last one tried.
        assertEquals(SENT, access.resendMail())
        assertEquals(ANNA, api.registered.last().first)
        // One identity for every registration, kept by the store.
        val id = store.installation()
        assertEquals(id, store.installation())
        assertEquals(setOf(id), api.registered.map { it.second }.toSet())
    }

    @Test
    fun lastStateIsShownAfterRestartWhileOffline() = runBlocking {
        // Clears the address that an earlier test left in the shared store.
        val first = AccessRepository(newStore().apply { setEmail(null) }, api) {}
        first.register(ANNA)
        api.check = { AccessCheck.USER_PENDING_APPROVAL }
        first.refresh()

        // Restart: new store and repository, the service unreachable.
        api.check = { throw IOException("offline") }
        // A fresh store and repository must recover AwaitingApproval from storage, because the
        // check only throws.
        val second = AccessRepository(newStore(), api) {}
        second.refresh()
        assertEquals(AwaitingApproval(ANNA), second.state.value)
    }

    private companion object {
        const val ANNA = "anna@example.org"
    }
}
