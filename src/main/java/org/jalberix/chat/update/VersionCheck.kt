package org.jalberix.chat.update

import org.jalberix.chat.network.AppVersionResponse

object VersionCheck {
    /**
     * Required when the installed version code is below the lowest the backend supports, optional
     * when the installed version name is below the latest one, else none.
     */
    fun evaluate(
        installedVersionCode: Int,
        installedVersionName: String,
        info: AppVersionResponse,
    ): UpdateDecision = when {
        installedVersionCode < info.minSupportedVersionCode -> UpdateDecision.REQUIRED
        compareVersionNames(installedVersionName, info.latestVersion) < 0 -> UpdateDecision.OPTIONAL
        else -> UpdateDecision.NONE
    }

    /** Compares dotted names part by part as numbers, so "1.0.10" is above "1.0.9" and "1.0" equals "1.0.0". */
    fun compareVersionNames(a: String, b: String): Int {
        fun parts(name: String) = name.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
