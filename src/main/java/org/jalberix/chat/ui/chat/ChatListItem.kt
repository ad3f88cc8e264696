package org.jalberix.chat.ui.chat

import java.time.LocalDate
import org.jalberix.chat.models.ChatMessage

/** A row of the chat list; [key] is unique across both kinds. */
sealed interface ChatListItem {
    val key: String

    data class DateSeparator(val date: LocalDate) : ChatListItem {
        override val key: String get() = "date:$date"
    }

    /** Own messages keep their client id as key, so acks and retries keep the row. */
    data class Message(val message: ChatMessage) : ChatListItem {
        override val key: String
            get() = message.clientMessageId?.let { "local:$it" } ?: "message:${message.id}"
    }
}
