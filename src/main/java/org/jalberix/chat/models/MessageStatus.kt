package org.jalberix.chat.models

/** Delivery state of a message. */
enum class MessageStatus { NONE, SENDING, DELIVERED, FAILED }
