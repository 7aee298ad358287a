/*
 * Persists the decider's memory and a permission-asked flag in a Preferences DataStore named
 * "notifications". load reads a single snapshot of the three memory fields. save writes them in
 * one edit, where a null field removes its key so that a later load sees null again. The
 * permission flag is stored alongside the memory but read and written separately.
 */
package it.veltera.camper.notify

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The top-level delegate yields a single DataStore for this file, since DataStore does not allow
 * two active instances over the same file.
 */
private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(name = "notifications")

/** Keeps the [NotificationMemory] and whether the permission was asked, in the "notifications" preferences. */
class NotificationMemoryStore(context: Context) {
    private val store = context.notificationDataStore

    suspend fun load(): NotificationMemory {
        // first() takes the current snapshot and stops collecting.
        val prefs = store.data.first()
        return NotificationMemory(prefs[ACCESS], prefs[UPDATE_VERSION], prefs[MOVING])
    }

    suspend fun save(memory: NotificationMemory) {
        store.edit {
            it.put(ACCESS, memory.access)
            it.put(UPDATE_VERSION, memory.updateVersion)
            it.put(MOVING, memory.moving)
        }
    }

    // An absent key reads as null, so this is false until setPermissionAsked runs.
    suspend fun permissionAsked(): Boolean = store.data.first()[PERMISSION_ASKED] == true

    suspend fun setPermissionAsked() {
        store.edit { it[PERMISSION_ASKED] = true }
    }

    private fun <T> MutablePreferences.put(key: Preferences.Key<T>, value: T?) {
        // Preferences cannot hold null values, so null is stored as a missing key.
        if (value == null) remove(key) else set(key, value)
    }

    private companion object {
        val ACCESS = stringPreferencesKey("access")
        val UPDATE_VERSION = stringPreferencesKey("update_version")
        val MOVING = booleanPreferencesKey("moving")
        val PERMISSION_ASKED = booleanPreferencesKey("permission_asked")
    }
}
