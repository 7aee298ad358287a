package it.veltera.camper.access

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so the process holds one DataStore for this file.
 */
private val Context.installationDataStore by preferencesDataStore(name = "installation")
