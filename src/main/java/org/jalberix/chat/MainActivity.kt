/*
 * Hosts the Compose navigation graph and turns incoming VIEW links into pending join tokens. Both
 * the launching intent and later intents go through handleJoinIntent, which publishes a token only
 * for a VIEW action with data that the parser accepts.
 */
package org.jalberix.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import org.jalberix.chat.navigation.AppNavGraph
import org.jalberix.chat.ui.theme.JalbeRixChatTheme

class MainActivity : AppCompatActivity() {

    private val container: AppContainer
        get() = (application as App).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so a token from the launch link is already set when the graph
        // first composes.
        handleJoinIntent(intent)
        setContent {
            JalbeRixChatTheme {
                AppNavGraph(container = container)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleJoinIntent(intent)
    }

    private fun handleJoinIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        val token = container.joinUrlParser.parseToken(data.toString()) ?: return
        // A later valid link replaces any token not yet consumed.
        container.pendingJoinToken.value = token
    }
}
