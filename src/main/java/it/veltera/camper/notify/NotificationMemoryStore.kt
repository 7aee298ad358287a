package it.veltera.camper.notify

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore for this file per process.
 */
private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(name = "notifications")
