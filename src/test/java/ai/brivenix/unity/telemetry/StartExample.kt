/*
 * Follows the order a game starts in: create the providers, set the game and player ids, launch a
 * Unity activity with frames paused, then publish two events and wait for their uploads.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixSettings
import com.unity3d.player.UnityPlayerActivity
import game.server.TelemetryServer
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** The README's start: the library as a Unity game's app loads it, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        TelemetryServer().use { server ->
            NetworkRequestWorker.telemetryURL = server.url
            startApp()
            BrivenixSettings.gameId = "example-game"
            EventContext.userId = "player-1"
            ShadowChoreographer.setPaused(true)
            Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
            Thread.sleep(500) // the collector subscribes

            EventStream.publish("game.level_start", """{"level":1}""")
            EventStream.publish("game.item_bought", """{"item":"sword"}""")
            // Waits up to 10 s for each upload; the bodies are only printed by the server, not
            // asserted.
            repeat(2) { server.received.poll(10, SECONDS) }
        }
    }
}
