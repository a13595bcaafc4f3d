/*
 * Measures the frame rate of the Unity player activity by chaining Choreographer frame callbacks,
 * counting frames per one-second window and publishing a performance.low_fps event when a window
 * has fewer than 55. Resume starts the chain; stop sets a flag that ends it at the next frame.
 */
package ai.brivenix.unity.telemetry

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Choreographer

object PerformanceTracker : Application.ActivityLifecycleCallbacks {

    var stopped = false
    private var running = false
    private var secondStartTime: Long = 0
    var secondEndTime: Long = 0
    var secondFrameCount: Long = 0

    fun initialize(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    private fun frameSampler(init : Boolean) {
        // The running flag lets onActivityResumed avoid starting a second chain while one is still
        // posting.
        if (stopped) { running = false; return }
        running = true
        Choreographer.getInstance().postFrameCallback { frameTimeNanos ->
            secondFrameCount++
            if (init) {
                secondStartTime = frameTimeNanos
                secondEndTime += 1000000000
            }

            val elapsed = frameTimeNanos - secondStartTime
            // A window closes once at least 1e9 ns have passed since its first frame; for example,
            // 40 frames counted when 1.02 s have passed publishes {"fps":40}.
            if (elapsed >= 1000000000) {
                secondStartTime = frameTimeNanos
                secondEndTime += 1000000000

                if (secondFrameCount < 55) {
                    EventStream.publish("performance.low_fps","{\"fps\":${secondFrameCount}}")
                }
                secondFrameCount = -1
            }
            frameSampler(false)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Matched by simple class name, so a subclass with a different name is not tracked.
        if (activity.javaClass.simpleName == "UnityPlayerActivity") {
            stopped = false
            if (!running) frameSampler(true)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity.javaClass.simpleName == "UnityPlayerActivity") {
            stopped = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }
}
