/*
 * Pairs a participant's numeric id with their alias string.
 */
package org.jalberix.chat.models

data class Participant(val id: Long, val alias: String)
