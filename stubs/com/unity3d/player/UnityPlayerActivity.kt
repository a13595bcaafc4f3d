// Stand-in for the Unity player's activity, a host that is not rebuilt here: a plain Activity of
// the name that PerformanceTracker watches for.
package com.unity3d.player

import android.app.Activity

/**
 * Empty here; Unity's activity creates and drives a UnityPlayer.
 */
open class UnityPlayerActivity : Activity()
