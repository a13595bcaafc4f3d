/*
 * Provides startApp, which the other tests use to imitate app start. The test checks that starting
 * runs the session initializer: the app version and install time come from the package info, and
 * both the session id and the WorkManager are new.
 */
package ai.brivenix.unity.telemetry

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does what Android does at app start: creates each provider that the manifest declares. */
@Suppress("UNCHECKED_CAST")
fun startApp() {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric.setupContentProvider creates each declared provider and calls its onCreate; the
    // !! fails if the manifest declares none.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        .providers!!.forEach { Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>) }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartRunsTheInitializersAndStartsTheSession() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = 1_700_000_000_000
        EventContext.sessionId = "earlier"
        // runCatching gives null if reading workManager throws, so the check works whether or not
        // an earlier start set it.
        val earlierWorkManager = runCatching { ExportAgent.workManager }.getOrNull()
        NetworkRequestWorker.telemetryURL = "http://127.0.0.1:9/telemetry/"

        startApp()

        assertEquals("1.0", SessionTracker.appVersion)
        assertEquals(1_700_000_000_000, EventContext.installTime)
        assertNotEquals("earlier", EventContext.sessionId)
        assertNotSame(earlierWorkManager, ExportAgent.workManager)
    }
}
