/*
 * Failure kinds the registration view model shows the user.
 */
package org.jalberix.chat.ui.registration

enum class RegistrationError { ALIAS_TAKEN, INVALID_ALIAS, DEVICE_ALREADY_REGISTERED, NETWORK, SERVER }
