/*
 * Runs NetworkRequestWorker against a server that answers 200 and then one that answers 500. Each
 * time the server must get the original JSON, and the worker must succeed on 200 and ask to retry
 * on 500.
 */
package ai.brivenix.unity.telemetry

import androidx.work.Data
import androidx.work.WorkerParameters
import game.server.TelemetryServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkRequestWorkerTest {

    @Test
    fun postsTheUncompressedBodyAndRetriesUnless200() {
        for ((status, retry) in listOf(200 to false, 500 to true)) {
            TelemetryServer(status).use { server ->
                NetworkRequestWorker.telemetryURL = server.url
                // The body goes in compressed by ExportAgent.compress, so plain text at the server
                // shows that the worker reverses it.
                val inputData = Data.Builder().put("body", ExportAgent.compress("""{"a":1}""".toByteArray())).build()
                val worker = NetworkRequestWorker(RuntimeEnvironment.getApplication(), WorkerParameters(inputData))

                assertEquals(retry, runBlocking { worker.doWork() }.retry)
                assertEquals("""{"a":1}""", server.received.poll())
            }
        }
    }
}
