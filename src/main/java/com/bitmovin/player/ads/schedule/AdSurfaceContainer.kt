/*
 * Wraps the ad player's SurfaceView in a black, full-size aspect-ratio frame that stays hidden
 * until the ad plays. Construction hands the surface and three listeners to the ad player and
 * attaches the frame to the given parent; releaseListeners removes the listeners but leaves the
 * view attached, which moveContainer handles. Playback start, resume and first-frame events show
 * the frame, while error and end hide it and clear the surface, each change being posted to the
 * view.
 */
package com.bitmovin.player.ads.schedule

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bitmovin.player.VideoAdPlayer
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.VideoSizeChangedEvent
import com.bitmovin.player.api.event.listener.OnRenderFirstFrameListener
import com.bitmovin.player.api.event.listener.OnVideoSizeChangedListener
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

internal class AdSurfaceContainer(
    context: Context,
    private val videoAdPlayer: VideoAdPlayer,
    parent: ViewGroup?,
) {
    /**
     * Its aspect ratio follows the ad player's video size events, so the surface is resized to the
     * ad video's proportions inside the parent.
     */
    private val layout: AspectRatioFrameLayout = AspectRatioFrameLayout(context)
    private val surfaceView = SurfaceView(context)
    private val firstFrameListener = object : OnRenderFirstFrameListener {
        override fun onRenderFirstFrame(event: RenderFirstFrameEvent) {
            postVisibility(true)
        }
    }

    private val adListener = object : AdPlaybackAdapter() {
        override fun onAdPlaybackStarted() = postVisibility(true)
        override fun onResume(adMediaInfo: AdMediaInfo?) = postVisibility(true)
        override fun onError(adMediaInfo: AdMediaInfo?) = postVisibility(false)
        override fun onEnded(adMediaInfo: AdMediaInfo?) = postVisibility(false)
    }

    private val videoSizeListener: OnVideoSizeChangedListener = object : OnVideoSizeChangedListener {
        override fun onVideoSizeChanged(event: VideoSizeChangedEvent) {
            layout.setAspectRatio(event.aspectRatio)
        }
    }

    init {
        layout.setBackgroundColor(Color.BLACK)
        layout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        // Media-overlay Z order places the ad surface above other SurfaceViews in the same window
        // while staying below the window itself.
        surfaceView.setZOrderMediaOverlay(true)
        // Starts hidden so nothing shows on the black frame before playback starts or a first
        // frame is rendered.
        layout.visibility = View.INVISIBLE
        layout.addView(surfaceView)

        videoAdPlayer.setSurface(surfaceView.holder)
        videoAdPlayer.addAdPlaybackListener(adListener)
        videoAdPlayer.addEventListener(videoSizeListener)
        videoAdPlayer.addEventListener(firstFrameListener)
        moveContainer(newParent = parent)
    }

    /**
     * Either parent may be null and is then skipped; attaching to a new parent without removing
     * the old one fails, since an Android view can have only one parent.
     */
    fun moveContainer(oldParent: ViewGroup? = null, newParent: ViewGroup? = null) {
        oldParent?.removeView(layout)
        newParent?.addView(layout)
    }

    private fun postVisibility(visible: Boolean) {
        // Posting queues the change on the view's message queue, so callers on any thread can
        // trigger it and changes apply in call order.
        layout.post {
            if (visible) {
                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.INVISIBLE
                SurfaceHelper.clearSurface(surfaceView)
            }
        }
    }

    fun releaseListeners() {
        videoAdPlayer.removeAdPlaybackListener(adListener)
        videoAdPlayer.removeEventListener(videoSizeListener)
        videoAdPlayer.removeEventListener(firstFrameListener)
    }
}
