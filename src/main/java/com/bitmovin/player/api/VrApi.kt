/*
 * Declares the VR controls: gyroscope and touch orientation providers and their toggles, the
 * viewing direction with its change-event interval and threshold, stereo mode, manual moves of the
 * direction and the renderer in use.
 */
package com.bitmovin.player.api

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * Control of the VR (360°) playback.
 */
interface VrApi {
    var gyroscopicOrientationProvider: OrientationProvider?
    var touchOrientationProvider: OrientationProvider?
    var viewingDirection: ViewingDirection?
    var viewingDirectionChangeEventInterval: Double
    var viewingDirectionChangeThreshold: Double
    var isGyroscopeEnabled: Boolean
    var isStereo: Boolean
    var isTouchControlEnabled: Boolean

    fun moveViewingDirection(direction: Vector3)

    fun setVrRenderer(renderer: VrRenderer?)
}
