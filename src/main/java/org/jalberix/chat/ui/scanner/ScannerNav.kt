package org.jalberix.chat.ui.scanner

/** One-time navigation effects emitted by [ScannerViewModel]. */
sealed interface ScannerNav {
    /** User is not registered yet. */
    data object ToRegistration : ScannerNav

    /** Registered user: go straight to the chat. */
    data object ToChat : ScannerNav
}
