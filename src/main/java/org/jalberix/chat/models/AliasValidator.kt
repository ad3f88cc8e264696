package org.jalberix.chat.models

import kotlin.text.Regex

object AliasValidator {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 10

    /**
     * Length bounds come from MIN_LENGTH and MAX_LENGTH, so "abc" passes but "ab" fails.
     */
    val REGEX = Regex("^[A-Za-z0-9]{$MIN_LENGTH,$MAX_LENGTH}$")

    /** Checks that the alias is [MIN_LENGTH] to [MAX_LENGTH] ASCII letters or digits. */
    fun isValid(alias: String): Boolean = REGEX.matches(alias)

    /** True when every character is an ASCII letter or digit. */
    fun hasOnlyAllowedChars(alias: String): Boolean =
        alias.all { it.isLetterOrDigit() && it.code < 128 }
}
