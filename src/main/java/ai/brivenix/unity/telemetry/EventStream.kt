/*
 * Broadcasts telemetry events in-process: publish stamps each type and payload with the current
 * time and emits the triple to every current collector of events.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixLogger
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object EventStream  {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val _events = MutableSharedFlow<Triple<String,String,OffsetDateTime>>()

    val events = _events.asSharedFlow()

    @JvmStatic
    fun publish(eventType: String, eventData: String) {
        // Emission runs in its own coroutine, so publish returns at once; order across concurrent
        // publish calls is not guaranteed.
        scope.launch {
            BrivenixLogger.d("$eventType:$eventData")
            _events.emit(Triple(eventType, eventData, OffsetDateTime.now()))
        }
    }

}
