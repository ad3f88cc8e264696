/*
 * Defines navigation route strings; update fills the {required} placeholder with true or false.
 */
package org.jalberix.chat.navigation

object Routes {
    const val STARTUP = "startup"
    const val UPDATE = "update/{required}"
    const val REGISTRATION = "registration"
    const val SCANNER = "scanner"
    const val CHAT = "chat"

    fun update(required: Boolean) = "update/$required"
}
