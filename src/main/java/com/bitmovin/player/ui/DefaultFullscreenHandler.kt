package com.bitmovin.player.ui

import android.app.Activity
import android.view.WindowManager
import com.bitmovin.player.BitmovinPlayerView

/**
 * Fullscreen for a player view that fills its activity: the activity's window hides the status bar.
 */
class DefaultFullscreenHandler(private val activity: Activity, private val view: BitmovinPlayerView) {
    var isFullscreen = false
        private set

    fun onFullscreenRequested() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        isFullscreen = true
    }

    fun onFullscreenExitRequested() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        isFullscreen = false
    }
}
