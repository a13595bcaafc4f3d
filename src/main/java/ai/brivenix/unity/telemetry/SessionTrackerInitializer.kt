/*
 * Startup initializer with no dependencies that starts the session, then initializes ExportAgent,
 * and hands back the SessionTracker object.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import androidx.startup.Initializer

class SessionTrackerInitializer : Initializer<SessionTracker> {

    override fun create(context: Context): SessionTracker {
        SessionTracker.startSession(context)
        ExportAgent.initialize(context)
        return SessionTracker
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
