package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.ui.DefaultFullscreenHandler

/**
 * Shows a [BitmovinPlayer]: its video surface with the subtitle cues and the ad layer above it. The
 * hosting activity forwards its lifecycle calls.
 */
class BitmovinPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val player = BitmovinPlayer(context)
    private val surfaceView = SurfaceView(context)
    private val subtitleView = BitmovinSubtitleView(context)
    private val adLayer = FrameLayout(context)
    private var fullscreenHandler: DefaultFullscreenHandler? = null

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(adLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.setSurface(surfaceView.holder)
        player.setAdViewGroup(adLayer)
        subtitleView.setPlayer(player)
        // The subtitle view detaches on an error; each loaded source attaches it again.
        player.addEventListener(OnSourceLoadedListener { subtitleView.setPlayer(player) })
    }

    fun getPlayer(): BitmovinPlayer = player

    fun setFullscreenHandler(fullscreenHandler: DefaultFullscreenHandler?) {
        this.fullscreenHandler = fullscreenHandler
    }

    fun onStart() = player.onStart()

    fun onResume() = player.onResume()

    fun onPause() = player.onPause()

    fun onStop() = player.onStop()

    fun onDestroy() {
        subtitleView.setPlayer(null)
        player.destroy()
    }
}
