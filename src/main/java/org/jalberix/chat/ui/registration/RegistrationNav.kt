package org.jalberix.chat.ui.registration

// One-shot navigation / side-effect events for the UI.
sealed interface RegistrationNav {
    /**
     * Sent only after the new session token and user are persisted.
     */
    data object ToChat : RegistrationNav
    data object SessionExpired : RegistrationNav
}
