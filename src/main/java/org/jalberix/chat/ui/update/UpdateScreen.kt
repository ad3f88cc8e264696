/*
 * Shows the in-app update flow: a scaffold whose title and postpone option depend on whether the
 * update is required, the installed and latest versions, optional localized release notes, and an
 * action area driven by the collected UpdateUiState. Idle and Failed both start a download through
 * viewModel.download(), and Downloaded offers installation of the downloaded file. When the app
 * may not request package installs, a remembered flag raises a dialog that leads to the system
 * settings instead. Release notes are chosen by releaseNotesForCurrentLocale from the device
 * language.
 */
package org.jalberix.chat.ui.update

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import org.jalberix.chat.R
import org.jalberix.chat.network.AppVersionResponse
import org.jalberix.chat.update.ApkInstaller

/**
 * The in-app update screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateScreen(
    viewModel: UpdateViewModel,
    required: Boolean,
    onPostpone: () -> Unit,
) {
    // Collects the view model's state only while the lifecycle is at least started, so each new
    // state, such as a progress step, recomposes the screen while it is visible.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Kept across recompositions by remember. The install button sets it, and either dialog button
    // or a dismiss clears it.
    var showInstallPermissionDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = {
                Text(
                    stringResource(
                        if (required) R.string.update_required_title
                        else R.string.update_available_title,
                    ),
                )
            })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            val info = viewModel.info
            // Without version info the screen shows only this error text. The return skips the
            // version line, notes, action buttons and postpone button.
            if (info == null) {
                // No version info to show.
                Text(
                    text = stringResource(R.string.error_server),
                    color = MaterialTheme.colorScheme.error,
                )
                return@Column
            }

            // Only required updates get the explanatory message and its extra spacing.
            if (required) {
                Text(
                    text = stringResource(R.string.update_required_message),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
            }

            // One formatted string carries both the installed version name and the server's latest
            // version.
            Text(
                text = stringResource(
                    R.string.update_versions,
                    viewModel.installedVersionName,
                    info.latestVersion,
                ),
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(Modifier.height(16.dp))

            // When the notes are blank, the header and its spacers are left out too, so no empty
            // section is drawn.
            val notes = releaseNotesForCurrentLocale(info)
            if (notes.isNotBlank()) {
                Text(
                    text = stringResource(R.string.update_release_notes),
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = notes,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
            }

            // Binding uiState to a local val lets each branch smart-cast and read percent, file or
            // corrupted. The delegated property itself cannot be smart-cast.
            when (val state = uiState) {
                is UpdateUiState.Idle -> {
                    Button(onClick = { viewModel.download() }) {
                        Text(stringResource(R.string.update_button))
                    }
                }

                is UpdateUiState.Downloading -> {
                    // A negative percent stands for an unknown total size. For example, 42 gives a
                    // bar at 0.42 with "42" in the text, while -1 draws an indeterminate bar with
                    // the unknown-size message.
                    if (state.percent >= 0) {
                        LinearProgressIndicator(
                            progress = { state.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.update_downloading, state.percent))
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.update_downloading_unknown))
                    }
                }

                is UpdateUiState.Downloaded -> {
                    Text(stringResource(R.string.update_downloaded))
                    Spacer(Modifier.height(8.dp))
                    // The permission is checked at click time. After the user grants it in
                    // settings, a later tap goes straight to installation.
                    Button(
                        onClick = {
                            if (ApkInstaller.canRequestInstalls(context)) {
                                ApkInstaller.install(context, state.file)
                            } else {
                                showInstallPermissionDialog = true
                            }
                        },
                    ) { Text(stringResource(R.string.update_install)) }
                }

                is UpdateUiState.Failed -> {
                    // The corrupted flag picks the verification-failure message over the generic
                    // download-failure one. Both cases offer the same retry, which simply calls
                    // download() again.
                    Text(
                        text = stringResource(
                            if (state.corrupted) R.string.update_verify_failed
                            else R.string.update_download_failed,
                        ),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { viewModel.download() }) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }

            // Postponing is offered only for optional updates, so a required update keeps the user
            // on this screen.
            if (!required) {
                Spacer(Modifier.height(24.dp))
                TextButton(onClick = onPostpone) {
                    Text(stringResource(R.string.update_postpone))
                }
            }
        }
    }

    // The dialog is placed outside the Scaffold so it overlays the whole screen. The confirm
    // action closes it before opening the install-permission settings.
    if (showInstallPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showInstallPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showInstallPermissionDialog = false
                    ApkInstaller.openInstallPermissionSettings(context)
                }) { Text(stringResource(R.string.update_open_settings)) }
            },
            dismissButton = {
                TextButton(onClick = { showInstallPermissionDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.update_install_permission_title)) },
            text = { Text(stringResource(R.string.update_install_permission_message)) },
        )
    }
}

/** Release notes for the device language, falling back to "en", else empty. */
internal fun releaseNotesForCurrentLocale(info: AppVersionResponse): String {
    // Only the language part of the default locale is used, with the region ignored. For example,
    // a German device looks up "de". If the map holds only "en", the English notes are returned,
    // and if neither key exists the result is an empty string.
    val language = Locale.getDefault().language
    return info.releaseNotes[language] ?: info.releaseNotes["en"].orEmpty()
}
