/*
 * Forwards events from EventStream to a background upload. Each event is wrapped as a CloudEvents
 * v1 envelope in JSON, gzip-compressed, and handed to WorkManager as a one-time
 * NetworkRequestWorker job that waits for a connected network. initialize must run first, since it
 * registers the JSON format that processEvent resolves and sets workManager before start launches
 * the collector. The collector runs on an IO scope whose SupervisorJob keeps a failed child from
 * cancelling the scope. The registered activity lifecycle callbacks have empty bodies.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixSettings
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.cloudevents.core.builder.CloudEventBuilder
import io.cloudevents.core.provider.EventFormatProvider
import io.cloudevents.jackson.JsonFormat
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.OffsetDateTime
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ExportAgent : Application.ActivityLifecycleCallbacks {

    /**
     * Set by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var workManager: WorkManager
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Handle to the running collector; null until the first start.
     */
    private var collector: Job? = null

    fun initialize(context: Context) {
        EventFormatProvider.getInstance().registerFormat(JsonFormat())
        workManager = WorkManager.getInstance(context)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        start()
    }

    fun start() {
        // A second start replaces the collector, so that no event is sent twice.
        collector?.cancel()
        collector = scope.launch {
            EventStream.events.collect { event ->
                try {
                    val body = processEvent(event)
                    // Serialization yields null when no format is registered for the CloudEvents
                    // JSON type, for example if start runs without initialize.
                    if (body == null) {
                        Log.w("ExportAgent", "Null body")
                        return@collect
                    }
                    val compressedBody = compress(body)
                    // Only bodies under 10240 bytes, measured before compression, are enqueued;
                    // larger ones are skipped without a log.
                    if (body.size < 10 * 1024) {
                        val inputData = Data.Builder().put("body", compressedBody).build()
                        val networkRequest = OneTimeWorkRequest.Builder(NetworkRequestWorker::class.java)
                            .setConstraints(
                                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                            )
                            .setInputData(inputData)
                            .build()
                        workManager.enqueue(networkRequest)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }


    internal fun processEvent(event: Triple<String, String, OffsetDateTime>): ByteArray? {
        // Builds the envelope with a random UUID id, a source path from the game id, the user id
        // as subject, and session, install time and app version as extensions; the payload string
        // goes in as data bytes.
        val ce = CloudEventBuilder.v1()
            .withSource(URI("/android/${BrivenixSettings.gameId}"))
            .withId(UUID.randomUUID().toString())
            .withTime(event.third) // event time
            .withSubject(EventContext.userId)
            .withType(event.first) // event type
            .withDataContentType("application/json")
            .withExtension("session", EventContext.sessionId)
            .withExtension("installedat", EventContext.installTime!!)
            .withExtension("appversion", SessionTracker.appVersion)
            .withData(event.second.toByteArray()).build()
        return EventFormatProvider.getInstance().resolveFormat("application/cloudevents+json")?.serialize(ce)
    }

    /**
     * Gzips the whole array in memory; close must come before toByteArray so the gzip trailer is
     * flushed into the output.
     */
    internal fun compress(body: ByteArray): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val gzipStream = GZIPOutputStream(byteArrayOutputStream)
        gzipStream.write(body)
        gzipStream.close()
        return byteArrayOutputStream.toByteArray()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
