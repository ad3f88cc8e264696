package org.jalberix.chat.ui.registration

import org.jalberix.chat.models.AliasValidator

// Screen state for registration; validity flags are derived from the alias.
data class RegistrationUiState(
    val alias: String = "",
    val submitting: Boolean = false,
    val error: RegistrationError? = null
) {
    /**
     * Delegates to AliasValidator and is recomputed on every read.
     */
    val aliasValid: Boolean get() = AliasValidator.isValid(alias)
    // Invalid-char hint: show when alias currently contains disallowed characters
    val showInvalidChars: Boolean get() = alias.isNotEmpty() && !AliasValidator.hasOnlyAllowedChars(alias)
    /**
     * False while submitting, so repeated taps start only one request.
     */
    val canSubmit: Boolean get() = aliasValid && !submitting
}
