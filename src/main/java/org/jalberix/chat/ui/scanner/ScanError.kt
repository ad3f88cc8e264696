/*
 * Scan failure kinds, mapped from unparseable QR codes, API error codes and exceptions.
 */
package org.jalberix.chat.ui.scanner

enum class ScanError { INVALID_QR, EXPIRED_QR, NETWORK, SERVER }
