package org.jalberix.chat.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.jalberix.chat.R
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.ui.common.LanguageMenu
import org.jalberix.chat.websocket.ConnectionState

/**
 * The chat's top bar: the app name over the connection status, the online count that opens the
 * participants sheet, and the language menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatTopBar(
    connectionState: ConnectionState,
    settings: SettingsStore,
    participantsSheetOpen: MutableState<Boolean>,
    onlineCount: Int,
) {
    TopAppBar(
        title = {
            Column {
                Text(stringResource(R.string.app_name))
                Text(
                    stringResource(
                        when (connectionState) {
                            ConnectionState.CONNECTED -> R.string.status_connected
                            ConnectionState.CONNECTING -> R.string.status_connecting
                            ConnectionState.RECONNECTING -> R.string.status_reconnecting
                            ConnectionState.DISCONNECTED, ConnectionState.AUTH_FAILED -> R.string.status_disconnected
                        },
                    ),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        actions = {
            TextButton(onClick = { participantsSheetOpen.value = true }) {
                Icon(Icons.Filled.People, stringResource(R.string.participants_title, onlineCount))
                Spacer(Modifier.width(4.dp))
                Text(onlineCount.toString())
            }
            LanguageMenu(settings)
        },
    )
}
