/*
 * Shows the alias registration form, sends the user's edits and submission to
 * RegistrationViewModel, and passes its navigation events to the caller's callbacks. Data flows
 * one way: the view model's state is collected while the lifecycle allows, and its alias,
 * submitting, error, showInvalidChars and canSubmit fields decide what the text field, its
 * supporting text and the button show. Edits go back through onAliasChange and taps through
 * submit, so the screen keeps no state of its own.
 */
package org.jalberix.chat.ui.registration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jalberix.chat.R
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.ui.common.LanguageMenu

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(
    viewModel: RegistrationViewModel,
    settings: SettingsStore,
    onGoToChat: () -> Unit,
    onSessionExpired: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the collector starts once when the screen enters composition and is
    // cancelled when it leaves. Recomposition does not start a second collector, so each event
    // reaches onGoToChat or onSessionExpired once from here.
    LaunchedEffect(Unit) {
        viewModel.navEvents.collect { event ->
            when (event) {
                RegistrationNav.ToChat -> onGoToChat()
                RegistrationNav.SessionExpired -> onSessionExpired()
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = { LanguageMenu(settings) }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.registration_intro), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(16.dp))

            // Branch order decides which message wins. Local invalid-character feedback comes
            // before any server error: with showInvalidChars true and error ALIAS_TAKEN, the
            // invalid-alias text shows. With neither set, the neutral helper text shows.
            val supporting = when {
                state.showInvalidChars -> stringResource(R.string.alias_error_invalid)
                state.error == RegistrationError.ALIAS_TAKEN -> stringResource(R.string.alias_error_taken)
                state.error == RegistrationError.INVALID_ALIAS -> stringResource(R.string.alias_error_invalid)
                state.error == RegistrationError.DEVICE_ALREADY_REGISTERED -> stringResource(R.string.error_device_registered)
                state.error == RegistrationError.NETWORK -> stringResource(R.string.error_no_network)
                state.error == RegistrationError.SERVER -> stringResource(R.string.registration_failed)
                else -> stringResource(R.string.alias_helper)
            }
            // One flag drives both the red outline and the error colour of the supporting text, so
            // they always change together.
            val isError = state.showInvalidChars || state.error != null

            // The field is disabled while state.submitting is true, so the alias cannot be edited
            // during a pending request.
            OutlinedTextField(
                value = state.alias,
                onValueChange = viewModel::onAliasChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.submitting,
                label = { Text(stringResource(R.string.alias_label)) },
                supportingText = {
                    Text(
                        supporting,
                        color = if (isError) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                },
                isError = isError,
                singleLine = true,
            )
            Spacer(Modifier.height(24.dp))

            // Whether the button is enabled depends only on state.canSubmit from the view model.
            // The screen does not check the alias or the submitting flag itself.
            Button(
                onClick = viewModel::submit,
                enabled = state.canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
            ) {
                // While submitting, an 18 dp spinner replaces the button label.
                if (state.submitting) {
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.registration_submit))
                }
            }
        }
    }
}
