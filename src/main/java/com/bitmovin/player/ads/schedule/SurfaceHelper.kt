package com.bitmovin.player.ads.schedule

import android.graphics.Color
import android.view.SurfaceView

internal object SurfaceHelper {
    /**
     * Paints the surface black, so that the last ad frame doesn't stay on it.
     */
    fun clearSurface(surfaceView: SurfaceView) {
        val holder = surfaceView.holder
        if (!holder.surface.isValid) return
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(Color.BLACK)
        holder.unlockCanvasAndPost(canvas)
    }
}
