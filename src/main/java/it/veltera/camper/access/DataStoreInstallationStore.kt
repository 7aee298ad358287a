/*
 * Keeps this installation's registration address, last access state and a generated installation
 * id in the "installation" preferences store. Reads take the current snapshot with first(), and
 * writes go through edit. setLastState stores a kind string from accessKind, plus the address for
 * the two awaiting states, and lastState turns those strings back into states.
 */
package it.veltera.camper.access

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import it.veltera.camper.data.remote.Installation
import it.veltera.camper.notify.accessKind
import java.util.UUID
import kotlinx.coroutines.flow.first

private val Context.installationDataStore by preferencesDataStore(name = "installation")

/** The [InstallationStore] kept in the "installation" preferences. */
class DataStoreInstallationStore(context: Context) : InstallationStore {
    private val store = context.installationDataStore

    override suspend fun email(): String? = store.data.first()[EMAIL]

    override suspend fun setEmail(email: String?) {
        // A null address removes the key, so email() returns null afterwards.
        store.edit { if (email == null) it.remove(EMAIL) else it[EMAIL] = email }
    }

    override suspend fun lastState(): AccessState? {
        val prefs = store.data.first()
        val email = prefs[STATE_EMAIL].orEmpty()
        // An absent kind, or any string other than these five, gives null, meaning there is no
        // known last state.
        return when (prefs[STATE]) {
            "not_registered" -> AccessState.NotRegistered
            "awaiting_confirmation" -> AccessState.AwaitingConfirmation(email)
            "awaiting_approval" -> AccessState.AwaitingApproval(email)
            "approved" -> AccessState.Approved
            "revoked" -> AccessState.Revoked
            else -> null
        }
    }

    override suspend fun setLastState(state: AccessState) {
        // If accessKind gives no kind for a state, nothing is written and the earlier stored state
        // stays.
        val kind = accessKind(state) ?: return
        val email = when (state) {
            is AccessState.AwaitingConfirmation -> state.email
            is AccessState.AwaitingApproval -> state.email
            else -> null
        }
        store.edit {
            it[STATE] = kind
            // States without an address clear the stored one, so no stale address stays paired
            // with the new kind.
            if (email == null) it.remove(STATE_EMAIL) else it[STATE_EMAIL] = email
        }
    }

    override suspend fun installation(): Installation {
        // Read and created in one edit, so two first calls cannot make two identities.
        val prefs = store.edit { if (it[INSTALLATION_ID] == null) it[INSTALLATION_ID] = UUID.randomUUID().toString() }
        // edit returns the preferences as they are after the transform, so the id is set here even
        // on a first call.
        return Installation(prefs[INSTALLATION_ID]!!)
    }

    private companion object {
        val EMAIL = stringPreferencesKey("email")
        val STATE = stringPreferencesKey("state")
        val STATE_EMAIL = stringPreferencesKey("state_email")
        val INSTALLATION_ID = stringPreferencesKey("installation_id")
    }
}
