/*
 * Contract for a player component's VR state: mutable settings and viewing direction, read-only
 * gyroscope and touch flags, and methods that switch those flags or move the direction.
 */
package com.bitmovin.player.core.vr

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.core.PlayerComponent2
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * The player's VR state and controls.
 */
interface VrService : PlayerComponent2 {
    var gyroscopicOrientationProvider: OrientationProvider?
    var touchOrientationProvider: OrientationProvider?
    var viewingDirection: ViewingDirection?
    var viewingDirectionChangeEventInterval: Double
    var viewingDirectionChangeThreshold: Double
    /**
     * Read-only here; implementations change it through enableGyroscope and disableGyroscope.
     */
    val isGyroscopeEnabled: Boolean
    var isStereo: Boolean
    val isTouchControlEnabled: Boolean

    fun enableGyroscope()
    fun disableGyroscope()
    fun enableTouchControl()
    fun disableTouchControl()
    fun moveViewingDirection(direction: Vector3)
    fun setVrRenderer(renderer: VrRenderer)
}
