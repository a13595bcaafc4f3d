/*
 * Checks that EventStream.publish delivers its type and data to a collector of EventStream.events
 * and logs them as type:data under the Brivenix tag, read back through ShadowLog.
 */
package ai.brivenix.unity.telemetry

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EventStreamTest {

    @Test
    fun publishedEventReachesCollectorAndLog() = runBlocking {
        // UNDISPATCHED runs first() up to its subscription before publish is called.
        val event = async(start = CoroutineStart.UNDISPATCHED) { EventStream.events.first() }

        EventStream.publish("game.level_up", """{"level":2}""")

        // Fails after 5 s instead of hanging if nothing arrives.
        val (type, data) = withTimeout(5_000) { event.await() }
        assertEquals("game.level_up" to """{"level":2}""", type to data)
        assertTrue(ShadowLog.getLogsForTag("Brivenix").any { it.msg == "game.level_up:{\"level\":2}" })
    }
}
