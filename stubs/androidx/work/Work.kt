// Stand-in for androidx.work, which no registry here serves: WorkManager runs each enqueued worker
// once its network constraint is met, and again after a doubling backoff while it asks to retry.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }
        fun build() = Constraints(networkType)
    }
}

class Data(private val values: Map<String, Any?>) {
    fun getByteArray(key: String) = values[key] as? ByteArray

    class Builder {
        private val values = HashMap<String, Any?>()
        fun put(key: String, value: Any?) = apply { values[key] = value }
        /**
         * There is no size check here, whereas androidx.work's Data.Builder.build throws
         * IllegalStateException once the serialized data passes 10240 bytes.
         */
        fun build() = Data(HashMap(values))
    }
}

class WorkerParameters(val inputData: Data)

class ForegroundInfo

abstract class ListenableWorker(appContext: Context, params: WorkerParameters) {
    val inputData = params.inputData

    class Result private constructor(internal val retry: Boolean) {
        companion object {
            fun success() = Result(false)
            fun retry() = Result(true)
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result

    open suspend fun getForegroundInfo(): ForegroundInfo = throw IllegalStateException("Not implemented")
}

class OneTimeWorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val constraints: Constraints,
    val inputData: Data,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)
        private var inputData = Data(emptyMap())
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun build() = OneTimeWorkRequest(workerClass, constraints, inputData)
    }
}

class WorkManager private constructor(private val context: Context) {

    fun enqueue(request: OneTimeWorkRequest) {
        scope.launch {
            var backoff = 30_000L
            while (true) {
                if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) {
                    delay(1_000)
                    continue
                }
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(request.inputData))
                // A worker that throws has failed, as in androidx.work: it is not run again.
                if (!runCatching { worker.doWork().retry }.getOrDefault(false)) return@launch
                delay(backoff)
                // Doubles without bound here; androidx.work's exponential backoff from 30 s is
                // capped at five hours.
                backoff *= 2
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun connected() =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    companion object {
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        /**
         * Makes a new instance on each call, whereas androidx.work's getInstance returns one
         * process-wide instance.
         */
        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
