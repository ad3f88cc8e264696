/*
 * Drives VersionCheck.evaluate with an installed version code and name against a server response,
 * covering its three outcomes: a code below the lowest supported one is REQUIRED, a lower name is
 * OPTIONAL, and an equal or newer name is NONE.
 */
package org.jalberix.chat.update

import org.jalberix.chat.network.AppVersionResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class VersionCheckTest {
    private fun decide(code: Int, name: String, latest: String, lowestSupported: Int) =
        VersionCheck.evaluate(code, name, AppVersionResponse(latestVersion = latest, minSupportedVersionCode = lowestSupported))

    @Test
    fun belowTheLowestSupportedCodeIsRequiredWhateverTheName() {
        assertEquals(UpdateDecision.REQUIRED, decide(1, "1.0.0", "1.0.0", lowestSupported = 2))
    }

    @Test
    fun belowTheLatestNameIsOptionalComparingPartsAsNumbers() {
        // 9 is below 10 as numbers, though "9" sorts after "10" as text, and "1.0" counts as older
        // than "1.0.1".
        assertEquals(UpdateDecision.OPTIONAL, decide(1, "1.0.9", "1.0.10", lowestSupported = 1))
        assertEquals(UpdateDecision.OPTIONAL, decide(1, "1.0", "1.0.1", lowestSupported = 1))
    }

    @Test
    fun theLatestOrANewerNameNeedsNoUpdate() {
        // "1.0" and "1.0.0" must count as equal, so a missing part acts as 0.
        assertEquals(UpdateDecision.NONE, decide(1, "1.0", "1.0.0", lowestSupported = 1))
        // 10 beats 9 in the second part, so this name is newer than the latest one.
        assertEquals(UpdateDecision.NONE, decide(3, "1.10.0", "1.9.5", lowestSupported = 1))
    }
}
