/*
 * Drives frames through a paused Robolectric Choreographer while a UnityPlayerActivity is resumed,
 * and collects performance.low_fps events from EventStream. It checks that fast frames report
 * nothing, that slow frames do report, and that stopping the activity ends the reports once the
 * frame already posted has counted.
 */
package ai.brivenix.unity.telemetry

import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PerformanceTrackerTest {

    /**
     * Synchronized because the collector adds on Dispatchers.Default while the test thread reads.
     */
    private val lowFps = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Advances the main looper by one frame delay at a time for the given seconds, so 50 ms over 3
     * s makes 60 steps; the sleep lets published events reach the collector thread.
     */
    private fun frames(millis: Long, seconds: Int) {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(millis))
        repeat((seconds * 1000 / millis).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)) }
        Thread.sleep(300)
    }

    @Test
    fun lowFrameRateIsReportedWhileUnityPlayerRuns() {
        // UNDISPATCHED makes the subscription active before startApp runs.
        val collector = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            EventStream.events.collect { if (it.first == "performance.low_fps") lowFps.add(it.second) }
        }
        NetworkRequestWorker.telemetryURL = "http://127.0.0.1:9/telemetry/"
        startApp()
        ShadowChoreographer.setPaused(true)
        val player = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().pause().stop().restart().resume() // no second loop

        frames(16, 3)
        assertEquals(emptyList<String>(), lowFps)

        frames(50, 3)
        assertEquals(listOf("""{"fps":19}""", """{"fps":19}"""), lowFps)

        player.pause().stop()
        frames(50, 1) // the callback already posted still counts one frame
        val afterStop = lowFps.size
        frames(50, 3)
        assertEquals(afterStop, lowFps.size)
        collector.cancel()
    }
}
