/*
 * Process-wide values that export envelopes read alongside each event's own data.
 */
package ai.brivenix.unity.telemetry

/** What each event carries besides its data; SessionTracker fills the session values. */
object EventContext {

    /** The game's player id, set by the game; null until then. */
    @JvmStatic
    var userId: String? = null

    /**
     * Being lateinit, reading it before startSession or a direct assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionId: String

    /** The package's first install time in ms; null before the session starts. */
    var installTime: Long? = null
}
