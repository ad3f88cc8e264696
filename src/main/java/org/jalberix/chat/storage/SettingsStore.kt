/*
 * Persists device, session, user and language settings in a Preferences DataStore. Each setting is
 * exposed as a Flow that re-emits from the store's data stream, and suspend setters write through
 * edit. Passing null to setUser or setLanguage deletes the key instead of storing it.
 */
package org.jalberix.chat.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SettingsStore(private val dataStore: DataStore<Preferences>) {
    /**
     * Each flow emits null until its key has been written.
     */
    val deviceUuid: Flow<String?> = dataStore.data.map { it[KEY_DEVICE_UUID] }
    val sessionToken: Flow<String?> = dataStore.data.map { it[KEY_SESSION_TOKEN] }
    val alias: Flow<String?> = dataStore.data.map { it[KEY_ALIAS] }
    val userId: Flow<Long?> = dataStore.data.map { it[KEY_USER_ID] }
    val language: Flow<String?> = dataStore.data.map { it[KEY_LANGUAGE] }

    // Guards read-then-create so concurrent callers end up with the same id.
    private val uuidMutex = Mutex()

    /**
     * Because edit finishes before the lock is released, a second caller's first() read already
     * sees the id the first caller stored.
     */
    suspend fun getOrCreateDeviceUuid(): String = uuidMutex.withLock {
        val existing = dataStore.data.first()[KEY_DEVICE_UUID]
        if (existing != null) return@withLock existing
        val fresh = UUID.randomUUID().toString()
        dataStore.edit { it[KEY_DEVICE_UUID] = fresh }
        return@withLock fresh
    }

    suspend fun setSessionToken(token: String) {
        dataStore.edit { it[KEY_SESSION_TOKEN] = token }
    }

    suspend fun setUser(alias: String?, userId: Long?) {
        // Both keys change in one edit transaction, so readers never see the new alias paired with
        // the old user id.
        dataStore.edit { prefs ->
            if (alias != null) prefs[KEY_ALIAS] = alias else prefs.remove(KEY_ALIAS)
            if (userId != null) prefs[KEY_USER_ID] = userId else prefs.remove(KEY_USER_ID)
        }
    }

    suspend fun clearSession() {
        // Only the token is removed; alias, user id, language and device id survive.
        dataStore.edit { it.remove(KEY_SESSION_TOKEN) }
    }

    suspend fun setLanguage(tag: String?) {
        dataStore.edit { prefs ->
            if (tag != null) prefs[KEY_LANGUAGE] = tag else prefs.remove(KEY_LANGUAGE)
        }
    }

    /**
     * These strings are the stored key names, so renaming one leaves previously saved values
     * unreadable.
     */
    private companion object {
        val KEY_DEVICE_UUID = stringPreferencesKey("device_uuid")
        val KEY_SESSION_TOKEN = stringPreferencesKey("session_token")
        val KEY_ALIAS = stringPreferencesKey("alias")
        val KEY_USER_ID = longPreferencesKey("user_id")
        val KEY_LANGUAGE = stringPreferencesKey("language")
    }
}
