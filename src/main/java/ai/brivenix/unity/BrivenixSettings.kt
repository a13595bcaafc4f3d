/*
 * Holds the game id, which export envelopes use in their source.
 */
package ai.brivenix.unity

object BrivenixSettings {

    /** The game's own id, set by the game. */
    @JvmStatic
    var gameId: String = ""
}
