/*
 * Gives every Context a "settings" preferences DataStore, created lazily by the property delegate.
 */
@file:JvmName("AppKt")

package org.jalberix.chat

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
