package org.jalberix.chat

import android.app.Application

class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // container is assigned here, so reading it before Application.onCreate runs throws
        // UninitializedPropertyAccessException.
        container = AppContainer(
            baseUrl = "https://chat.backend.example",
            dataStore = settingsDataStore,
            cacheDir = cacheDir,
        )
    }
}
