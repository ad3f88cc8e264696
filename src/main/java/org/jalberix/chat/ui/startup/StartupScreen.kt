/*
 * Renders the startup check from the view model's state flow. Checking shows a spinner, and Failed
 * shows an error with a retry button. Ready and UpdateRequired hand control to the caller through
 * onProceedToScanner and onGoToUpdate(true). UpdateOptional keeps a spinner and lays an
 * install-or-postpone dialog over it. Retry and postpone call back into the view model, and any
 * state it then emits recomposes this screen.
 */
package org.jalberix.chat.ui.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jalberix.chat.R
import org.jalberix.chat.ui.update.releaseNotesForCurrentLocale

@Composable
internal fun StartupScreen(
    viewModel: StartupViewModel,
    onProceedToScanner: () -> Unit,
    onGoToUpdate: (isMandatory: Boolean) -> Unit,
) {
    // Collection follows the lifecycle, so state updates are only read while the screen is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keying the effect on state runs the navigation callbacks once each time a new state arrives,
    // not on every recomposition.
    LaunchedEffect(state) {
        when (state) {
            is StartupUiState.Ready -> onProceedToScanner()
            is StartupUiState.UpdateRequired -> onGoToUpdate(true)
            else -> Unit
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(24.dp))

            // Copying the delegated state into a local lets the branches smart-cast it, so Failed
            // exposes isNetworkError.
            when (val s = state) {
                is StartupUiState.Checking -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.startup_checking))
                }
                is StartupUiState.Failed -> {
                    Text(
                        text = stringResource(
                            if (s.isNetworkError) R.string.error_no_network
                            else R.string.error_server,
                        ),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry reruns the same check, whose next state (Checking, then a result)
                    // replaces this error view.
                    Button(onClick = { viewModel.check() }) {
                        Text(stringResource(R.string.retry))
                    }
                }
                else -> {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // The safe cast gives null for every other state, so the dialog exists only while an optional
    // update is pending.
    val optional = state as? StartupUiState.UpdateOptional
    if (optional != null) {
        // Dismissing outside the dialog and pressing postpone both call postponeUpdate, while
        // install calls onGoToUpdate(false) to mark the update as not mandatory.
        AlertDialog(
            onDismissRequest = { viewModel.postponeUpdate() },
            confirmButton = {
                TextButton(onClick = { onGoToUpdate(false) }) {
                    Text(stringResource(R.string.update_install))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.postponeUpdate() }) {
                    Text(stringResource(R.string.update_postpone))
                }
            },
            title = { Text(stringResource(R.string.update_available_title)) },
            text = {
                Column {
                    // The installed version comes from the view model and the offered one from the
                    // update info, filling the resource's two format arguments.
                    Text(
                        stringResource(
                            R.string.update_versions,
                            viewModel.installedVersionName,
                            optional.info.latestVersion,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(releaseNotesForCurrentLocale(optional.info))
                }
            },
        )
    }
}
