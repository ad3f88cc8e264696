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
            // A run or a test points the app at another backend with -Dorg.jalberix.chat.baseUrl.
            baseUrl = System.getProperty("org.jalberix.chat.baseUrl") ?: "https://chat.backend.example",
            dataStore = settingsDataStore,
            cacheDir = cacheDir,
        )
    }
}
