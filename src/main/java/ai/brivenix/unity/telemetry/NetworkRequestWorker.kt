/*
 * Uploads one queued event: the worker reads the gzipped body from its input data, decompresses it
 * and POSTs the plain bytes to telemetryURL. Only HTTP 200 counts as success, so WorkManager
 * retries every other outcome.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixLogger
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkRequestWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    companion object {
        /**
         * Mutable endpoint shared by all workers; each doWork reads it when the job runs, not when
         * it was enqueued.
         */
        var telemetryURL = "https://game.prod.example/telemetry/"
    }

    override suspend fun doWork(): Result {
        val url = URL(telemetryURL)
        var success = false
        val connection = withContext(Dispatchers.IO) {
            url.openConnection()
        } as? HttpURLConnection
        if (connection != null) {
            connection.requestMethod = "POST"
            val body = inputData.getByteArray("body");
            BrivenixLogger.d("Compressed Size: ${body?.size}");
            val decompressedBody = body?.let { decompress(it) };
            BrivenixLogger.d("Decompressed Size:  ${decompressedBody?.size}");
            connection.doOutput = true;
            connection.outputStream.use { it.write(decompressedBody) }

            // Reading responseCode sends the request and waits for the reply; a 201 or 204 still
            // counts as failure here.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // Handle the successful response
                    success = true
                }
                else -> {
                    // Handle other HTTP response codes, e.g., when the server returns an error
                    // status code such as 4xx or 5xx.
                    success = false // or retry later
                }
            }
            connection.disconnect()
        }
        return if (success) Result.success() else Result.retry()
    }

    /**
     * Copies the inflated bytes in chunks of up to 256 until read returns -1, so the output holds
     * the full original payload however the chunks split.
     */
    fun decompress(byteArray: ByteArray): ByteArray {
        val gzipInputStream = GZIPInputStream(ByteArrayInputStream(byteArray))
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(256)
        var bytesRead: Int
        while (gzipInputStream.read(buffer).also { bytesRead = it } >= 0) {
            result.write(buffer, 0, bytesRead)
        }
        return result.toByteArray()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return super.getForegroundInfo()
    }
}
