/*
 * Reads this package's info and stores the version name, a fresh random UUID session id and the
 * first install time in shared objects.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import java.util.UUID

object SessionTracker {

    lateinit var appVersion: String

    fun startSession(context: Context) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        appVersion = packageInfo.versionName ?: ""
        EventContext.sessionId = UUID.randomUUID().toString()
        EventContext.installTime = packageInfo.firstInstallTime
    }
}
