/*
 * Keeps the VR settings and viewing direction in plain properties, with no checks or events of its
 * own. The gyroscope and touch flags change only through the enable and disable methods, because
 * their setters are private. moveViewingDirection adds relative angles to the stored direction,
 * and setVrRenderer only stores the renderer.
 */
package com.bitmovin.player.core.vr

import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.core.PlayerComponent
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider

/**
 * VR state of the local player: the settings and the viewing direction that a renderer reads.
 */
internal class DefaultVrService : PlayerComponent(), VrService {
    override var gyroscopicOrientationProvider: OrientationProvider? = null
    override var touchOrientationProvider: OrientationProvider? = null
    override var viewingDirection: ViewingDirection? = null
    override var viewingDirectionChangeEventInterval = 0.0
    override var viewingDirectionChangeThreshold = 0.0
    /**
     * Private setter; callers switch this with enableGyroscope and disableGyroscope.
     */
    override var isGyroscopeEnabled = false
        private set
    override var isStereo = false
    override var isTouchControlEnabled = false
        private set
    private var renderer: VrRenderer? = null

    override fun enableGyroscope() {
        isGyroscopeEnabled = true
    }

    override fun disableGyroscope() {
        isGyroscopeEnabled = false
    }

    override fun enableTouchControl() {
        isTouchControlEnabled = true
    }

    override fun disableTouchControl() {
        isTouchControlEnabled = false
    }

    // Adds the angles (x pitch, y roll, z yaw) to the current direction.
    override fun moveViewingDirection(direction: Vector3) {
        // A null direction counts as the origin. For example, (10, 0, 5) moved by (2, 0, -5) gives
        // (12, 0, 0). Angles are neither wrapped nor clamped.
        val current = viewingDirection ?: ViewingDirection(0.0, 0.0, 0.0)
        viewingDirection = ViewingDirection(current.pitch + direction.x, current.roll + direction.y, current.yaw + direction.z)
    }

    override fun setVrRenderer(renderer: VrRenderer) {
        this.renderer = renderer
    }
}
