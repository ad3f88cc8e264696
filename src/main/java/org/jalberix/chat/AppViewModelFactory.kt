/*
 * Creates each screen's ViewModel from the shared container, choosing a constructor by testing the
 * requested class with isAssignableFrom in order and casting the result to T. Startup gets a
 * callback that writes resolved version info into the container, which the update screen reads
 * when its ViewModel is built. Any unlisted class throws IllegalArgumentException.
 */
package org.jalberix.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.jalberix.chat.ui.chat.ChatViewModel
import org.jalberix.chat.ui.registration.RegistrationViewModel
import org.jalberix.chat.ui.scanner.ScannerViewModel
import org.jalberix.chat.ui.startup.StartupViewModel
import org.jalberix.chat.ui.update.UpdateViewModel

/**
 * The suppression covers the as T casts; each cast sits behind an isAssignableFrom check for that
 * class.
 */
@Suppress("UNCHECKED_CAST")
class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // These fixed values are the installed version passed to startup, registration and update
        // alike.
        val versionCode = 1
        val versionName = "1.0.0"
        return when {
            // True when the requested class is StartupViewModel or one of its supertypes, so a
            // shared supertype would match this first branch.
            modelClass.isAssignableFrom(StartupViewModel::class.java) ->
                StartupViewModel(
                    api = container.api,
                    settings = container.settings,
                    installedVersionCode = versionCode,
                    installedVersionName = versionName,
                    onVersionInfo = { container.lastVersionInfo = it },
                ) as T
            modelClass.isAssignableFrom(ScannerViewModel::class.java) ->
                ScannerViewModel(
                    api = container.api,
                    settings = container.settings,
                    joinUrlParser = container.joinUrlParser,
                    pendingJoinToken = container.pendingJoinToken,
                ) as T
            modelClass.isAssignableFrom(RegistrationViewModel::class.java) ->
                RegistrationViewModel(
                    api = container.api,
                    settings = container.settings,
                    appVersion = versionName,
                ) as T
            // Unlike the other dependencies, each chat ViewModel gets its own new socket client
            // rather than a shared one.
            modelClass.isAssignableFrom(ChatViewModel::class.java) ->
                ChatViewModel(
                    api = container.api,
                    socket = container.newChatSocket(),
                    settings = container.settings,
                ) as T
            // info is captured once at creation, so it stays null if startup had not
            // resolved the version by then.
            modelClass.isAssignableFrom(UpdateViewModel::class.java) ->
                UpdateViewModel(
                    info = container.lastVersionInfo,
                    downloader = container.apkDownloader,
                    installedVersionName = versionName,
                ) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
        }
    }
}
