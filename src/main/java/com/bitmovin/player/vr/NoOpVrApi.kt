/*
 * Answers every VR property with a fixed value and silently drops every write and call. Reads
 * yield null for the orientation providers and viewing direction, 0.0 for the interval and
 * threshold, and false for every flag.
 */
package com.bitmovin.player.vr

import com.bitmovin.player.api.VrApi
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.orientation.OrientationProvider

class NoOpVrApi : VrApi {
    /**
     * Setting any property leaves no trace, since the getter still returns its fixed value right
     * afterwards, so callers must not read back what they stored.
     */
    override var gyroscopicOrientationProvider: OrientationProvider?
        get() = null
        set(value) { /* no op*/ }

    override var touchOrientationProvider: OrientationProvider?
        get() = null
        set(value) { /* no op*/ }

    override var viewingDirection: ViewingDirection?
        get() = null
        set(value) { /* no op*/ }

    override var viewingDirectionChangeEventInterval: Double
        get() = 0.0
        set(value) { /* no op*/ }

    override var viewingDirectionChangeThreshold: Double
        get() = 0.0
        set(value) { /* no op*/ }

    override var isGyroscopeEnabled: Boolean
        get() = false
        set(value) { /* no op*/ }

    override var isStereo: Boolean
        get() = false
        set(value) { /* no op*/ }

    override var isTouchControlEnabled: Boolean
        get() = false
        set(value) { /* no op*/ }

    override fun moveViewingDirection(direction: Vector3) { /* no op*/ }

    override fun setVrRenderer(renderer: VrRenderer?) { /* no op*/ }
}
