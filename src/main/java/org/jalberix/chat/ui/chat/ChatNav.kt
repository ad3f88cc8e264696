package org.jalberix.chat.ui.chat

/** One-shot navigation events emitted by [ChatViewModel]. */
sealed interface ChatNav {
    /** The session is missing or was refused: back to the scanner. */
    data object SessionExpired : ChatNav
}
