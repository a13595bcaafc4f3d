/*
 * Writes debug messages to Android's log under the tag Brivenix.
 */
package ai.brivenix.unity

import android.util.Log

object BrivenixLogger {

    fun d(message: String) {
        Log.d("Brivenix", message)
    }
}
