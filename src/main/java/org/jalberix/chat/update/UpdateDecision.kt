package org.jalberix.chat.update

/** What startup does about the backend's version. */
enum class UpdateDecision { REQUIRED, OPTIONAL, NONE }
