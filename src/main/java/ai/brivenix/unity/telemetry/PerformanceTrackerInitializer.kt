/*
 * Registers PerformanceTracker at app startup through androidx.startup, which runs
 * SessionTrackerInitializer first because it is listed as a dependency.
 */
package ai.brivenix.unity.telemetry

import android.content.Context
import androidx.startup.Initializer

class PerformanceTrackerInitializer : Initializer<PerformanceTracker> {

    override fun create(context: Context): PerformanceTracker {
        PerformanceTracker.initialize(context)
        return PerformanceTracker
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(SessionTrackerInitializer::class.java)
    }

}
