/*
 * Tests ExportAgent in two ways: processEvent turning an event triple plus the shared context into
 * a JSON envelope, and the running path from EventStream.publish through the collector that app
 * start sets up to a local TelemetryServer. Events that cannot be sent must be dropped without
 * stopping the ones after them.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixSettings
import game.server.TelemetryServer
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportAgentTest {

    private val event = Triple("game.level_up", """{"level":2}""", OffsetDateTime.parse("2026-12-16T10:00:00Z"))

    @Test
    fun envelopeCarriesTheEventAndItsContext() {
        BrivenixSettings.gameId = "game-7"
        EventContext.userId = "player-1"
        EventContext.sessionId = "session-1"
        EventContext.installTime = 1_700_000_000_000
        SessionTracker.appVersion = "2.1"

        // processEvent returns nullable bytes; with every context value set, it must give an
        // envelope.
        val json = String(ExportAgent.processEvent(event)!!)

        // The id is random, so the regex removes the 36-character id field before the exact
        // compare; installTime is expected as a string.
        assertEquals(
            """{"specversion":"1.0","source":"/android/game-7","type":"game.level_up","datacontenttype":"application/json",""" +
                """"subject":"player-1","time":"2026-12-16T10:00:00Z","session":"session-1","installedat":"1700000000000",""" +
                """"appversion":"2.1","data":{"level":2}}""",
            json.replace(Regex(""""id":"[-0-9a-f]{36}","""), ""),
        )
    }

    @Test
    fun publishedEventsAreUploadedUnlessDroppedAndTheCollectorLivesOn() {
        TelemetryServer().use { server ->
            NetworkRequestWorker.telemetryURL = server.url
            startApp()
            Thread.sleep(500) // the collector subscribes

            // An event sent while the install time is null must never reach the server.
            EventContext.installTime = null
            EventStream.publish("game.no_install_time", "{}")
            Thread.sleep(500)
            EventContext.installTime = 1_700_000_000_000
            // A 10 KiB string payload must also be dropped.
            EventStream.publish("game.too_large", "\"${"x".repeat(10 * 1024)}\"")
            EventStream.publish(event.first, event.second)

            // level_up must be the first body to arrive, which shows that the two earlier events
            // were dropped and that the collector still runs.
            val json = JSONObject(server.received.poll(10, SECONDS)!!)
            assertEquals("game.level_up", json.getString("type"))
            assertEquals(2, json.getJSONObject("data").getInt("level"))
            Thread.sleep(500)
            assertTrue(server.received.isEmpty())
        }
    }
}
